/*
 * Empty interface; ApdidFetcher casts its reportHost of this type to ReportClient.
 */
package app.report.rpc;

public interface ReportTarget {
}

/*
 * Empty interface that ApdidFetcher implements and that types ApdidFetcher's static instance
 * field.
 */
package app.report.rpc.payload;

public interface ApdidTarget {
}

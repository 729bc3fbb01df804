/*
 * Sends one DataReportRequest through the client's dataReportService on whichever thread runs it.
 * It then stores the service's return value in the static ReportClient.lastResult, or, on any
 * Throwable, a failed result built from that error.
 */
package app.report.rpc;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UploadTask implements Runnable {
    public final ReportClient client;
    public final DataReportRequest request;

    public UploadTask(ReportClient client, DataReportRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            // A null return leaves lastResult null, which ApdidFetcher treats as no answer yet, so
            // it keeps polling until its timeout.
            ReportClient.lastResult = client.dataReportService.reportData(request);
        } catch (Throwable e) {
            // On failure, publish a failed result carrying the stack trace
            DataReportResult failure = new DataReportResult();
            ReportClient.lastResult = failure;
            failure.success = false;
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            // The message is the fixed prefix followed by the full stack trace text, so readers of
            // resultCode see the cause.
            failure.resultCode = "static data rpc upload error, " + writer.toString();
            StringBuilder builder = new StringBuilder("rpc failed:");
            StringWriter writer2 = new StringWriter();
            e.printStackTrace(new PrintWriter(writer2));
            builder.append(writer2.toString());
        }
    }
}

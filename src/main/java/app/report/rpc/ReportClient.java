/*
 * Builds one RPC client from a Context and an application key, exposing two service proxies:
 * bugTrackService and dataReportService. UploadTask and ApdidFetcher read these proxies.
 * lastResult is a static slot that UploadTask writes and ApdidFetcher polls, passing a result from
 * the upload thread back to the waiting caller.
 */
package app.report.rpc;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.ab;
import com.alipay.android.phone.mrpc.core.h;
import com.alipay.android.phone.mrpc.core.x;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

public class ReportClient implements ReportTarget {
    public x rpcInvoker = null;
    public DataReportService dataReportService = null;
    public BugTrackMessageService bugTrackService = null;
    public static ReportClient instance = null;
    public static DataReportResult lastResult;

    public ReportClient(Context context, String appKey) {
        ab transport = new ab();
        transport.a(appKey);
        // appKey is given to transport before either proxy is created from it.
        rpcInvoker = new h(context);

        // Both service proxies share the same invoker and parameters
        bugTrackService = rpcInvoker.a(BugTrackMessageService.class, transport);
        dataReportService = rpcInvoker.a(DataReportService.class, transport);
    }
}

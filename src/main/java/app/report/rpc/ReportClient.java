package app.report.rpc;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.aa;
import com.alipay.android.phone.mrpc.core.h_2;
import com.alipay.android.phone.mrpc.core.w;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

public class ReportClient implements ReportTarget {
    public w rpcInvoker = null;
    public DataReportService dataReportService = null;
    public BugTrackMessageService bugTrackService = null;
    public static ReportClient instance = null;
    /**
     * Static, so every client and upload shares one result slot. fetchApdid clears it and then
     * polls it for a non-null value.
     */
    public static DataReportResult lastResult;

    /**
     * Both service proxies are built here, once. A null field later means the invoker gave no
     * proxy for that interface.
     */
    public ReportClient(Context context, String appKey) {
        aa transport = new aa();
        transport.a(appKey);
        rpcInvoker = new h_2(context);

        // Both service proxies share the same invoker and parameters
        bugTrackService = rpcInvoker.a(BugTrackMessageService.class, transport);
        dataReportService = rpcInvoker.a(DataReportService.class, transport);
    }
}

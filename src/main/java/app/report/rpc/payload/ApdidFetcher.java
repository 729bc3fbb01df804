/*
 * Turns an apdid request into a data report upload, and turns the reply back into an ApdidResult;
 * it also sends log text to the bug-track service. fetchApdid starts an UploadTask on a new thread
 * and blocks its caller while polling the static ReportClient.lastResult. uploadLog calls the
 * service on the caller's thread. Both methods need reportHost to hold a ReportClient beforehand.
 */
package app.report.rpc.payload;

import app.common.StringUtil;
import app.report.rpc.ReportClient;
import app.report.rpc.ReportTarget;
import app.report.rpc.UploadTask;
import app.report.rpc.apdid.ApdidRequest;
import app.report.rpc.apdid.ApdidResult;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ApdidFetcher implements ApdidTarget {
    /**
     * Must be set to a ReportClient before either method runs; if it is null, requireNonNull
     * throws, and any other type fails the cast.
     */
    public static ReportTarget reportHost;
    public static ApdidTarget instance;

    public ApdidResult fetchApdid(ApdidRequest apdidRequest) throws InterruptedException {
        DataReportRequest reportRequest = new DataReportRequest();
        reportRequest.os = apdidRequest.os;
        reportRequest.rpcVersion = apdidRequest.rpcVersion;
        reportRequest.bizType = "1";
        reportRequest.bizData = new HashMap<>();
        reportRequest.bizData.put("apdid", apdidRequest.apdid);
        reportRequest.bizData.put("apdidToken", apdidRequest.apdidToken);
        reportRequest.bizData.put("umidToken", apdidRequest.umidToken);
        reportRequest.bizData.put("dynamicKey", apdidRequest.dynamicKey);
        reportRequest.deviceData = apdidRequest.deviceData;

        ReportClient client = (ReportClient) reportHost;
        Objects.requireNonNull(client);
        ApdidResult output = null;
        DataReportResult result = null;
        if (reportRequest != null) {
            if (client.dataReportService != null) {
                // Cleared first so that the loop waits for this upload's result instead of reading
                // one left over from an earlier call.
                ReportClient.lastResult = null;
                new Thread(new UploadTask(client, reportRequest)).start();

                // Poll for the upload result, giving up after the timeout
                int timeoutMs = 300000;
                while (ReportClient.lastResult == null && timeoutMs >= 0) {
                    Thread.sleep(50L);
                    timeoutMs -= 50;
                }
            }
            // If dataReportService is null, no upload starts and whatever lastResult already holds
            // is used.
            result = ReportClient.lastResult;
        }

        ApdidResult apdidResult = new ApdidResult();
        // A null result, from a timeout or a null service reply, makes the method return null
        // rather than an empty ApdidResult.
        if (result != null) {
            apdidResult.success = result.success;
            apdidResult.resultCode = result.resultCode;
            Map<String, String> resultDataMap = result.resultData;
            if (resultDataMap != null) {
                apdidResult.apdid = resultDataMap.get("apdid");
                apdidResult.apdidToken = resultDataMap.get("apdidToken");
                apdidResult.dynamicKey = resultDataMap.get("dynamicKey");
                apdidResult.timeInterval = resultDataMap.get("timeInterval");
                apdidResult.webrtcUrl = resultDataMap.get("webrtcUrl");
                apdidResult.extra = "";
                // drmSwitch is read by position: for "101", drmSwitchFirst is "1" and
                // drmSwitchThird is "1"; a two-character value sets only drmSwitchFirst.
                String drmSwitch = resultDataMap.get("drmSwitch");
                if (StringUtil.isNotEmpty(drmSwitch)) {
                    if (drmSwitch.length() > 0) {
                        apdidResult.drmSwitchFirst = "" + drmSwitch.charAt(0);
                    }
                    if (drmSwitch.length() >= 3) {
                        apdidResult.drmSwitchThird = "" + drmSwitch.charAt(2);
                    }
                }
                // When the key is absent, apseDegrade is left unchanged.
                if (resultDataMap.containsKey("apse_degrade")) {
                    apdidResult.apseDegrade = resultDataMap.get("apse_degrade");
                }
            }
            output = apdidResult;
        }
        return output;
    }

    /**
     * Returns false for empty data, a null bugTrackService, a thrown service call or an empty
     * reply. Otherwise the reply must be JSON whose "success" value is a Boolean; if it is not, a
     * JSONException or ClassCastException escapes.
     */
    public boolean uploadLog(String data) throws JSONException {
        ReportClient client = (ReportClient) reportHost;
        Objects.requireNonNull(client);
        boolean result = false;
        if (!StringUtil.isEmpty(data)) {
            if (client.bugTrackService != null) {
                String response = null;
                try {
                    response = client.bugTrackService.logCollect(StringUtil.prepareLog(data));
                } catch (Throwable th) { }

                if (!StringUtil.isEmpty(response)) {
                    JSONObject json = new JSONObject(response);
                    result = (Boolean) json.get("success");
                }
            }
        }
        return result;
    }
}

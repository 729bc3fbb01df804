/*
 * A Weex module that opens PDFViewActivity from JavaScript. show copies the caller's options into
 * intent extras and starts the activity, but only when the Weex instance's context is an Activity.
 * Otherwise the call does nothing. dismiss and the module's destroy close the PdfViewer recorded
 * by tracking, if that viewer reports it is showing. copyAssetsFileToAppFiles depends on mContext,
 * which only show assigns.
 */
package com.zalteno.ixlano.pdfviewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.io.FileOutputStream;
import java.io.InputStream;

public class PdfViewerModule extends WXSDKEngine.DestroyableModule {
    private PdfViewer alert;
    private PdfViewer pdfViewer;
    private Context mContext;

    @JSMethod(uiThread = true)
    public void show(JSONObject options, JSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            mContext = mWXSDKInstance.getContext();
            int pageno = options.getIntValue("pageno");
            // Turns a one-based page into a zero-based index: 5 becomes 4. A value of 0 or less
            // passes through unchanged, and a missing key reads as 0.
            pageno=pageno > 0 ? (pageno - 1) : pageno;
            String filename = options.getString("filename");
            String baseapp = options.getString("baseapp");
            // Kept as boxed Integers, so an absent key is passed on as null rather than 0.
            Integer dataid = options.getInteger("dataid");
            Integer userid = options.getInteger("userid");
            String filepath = options.getString("filepath");
            String fileurl = options.getString("fileurl");
            String channel = options.getString("ch");
            Intent intent = new Intent(mContext, PDFViewActivity.class);
            intent.putExtra("filepath", filepath);
            intent.putExtra("fileurl", fileurl);
            intent.putExtra("pageno", pageno);
            intent.putExtra("filename", filename);
            intent.putExtra("dataid",dataid);
            intent.putExtra("userid",userid);
            intent.putExtra("channel",channel);
            intent.putExtra("baseapp",baseapp);
            // The maximum zoom passed to the activity is fixed at 20 and is not taken from the
            // options.
            intent.putExtra("maxzoom",20);
            mContext.startActivity(intent);
        }

    }


    /**
     * Records the viewer so that destroy can close it. Cancelling sends {"type":"backCancel"} to
     * the JavaScript callback, and dismissing clears the record so destroy skips it afterwards.
     */
    private void tracking(PdfViewer alert, final JSCallback callback) {
        this.alert = alert;
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                JSONObject result = new JSONObject();
                result.put("type", "backCancel");
                callback.invoke(result);
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PdfViewerModule.this.alert = null;
            }
        });

    }

    /**
     * 从assets目录复制文件到应用目录
     */
    public void copyAssetsFileToAppFiles(String fileName, String newName) {
        InputStream is = null;
        FileOutputStream fos = null;
        byte[] buffer = new byte[1024];
        int byteCount = 0;
        try {
            // 获取assets目录下的资源, 返回的是一个输入流,IO流
            is = mContext.getAssets().open(fileName);
            fos = mContext.openFileOutput(newName, Context.MODE_PRIVATE);
            // read returns -1 only at the end of the stream. Writing just byteCount bytes keeps
            // stale buffer contents out of the last chunk.
            while ((byteCount = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @JSMethod(uiThread = true)
    public void dismiss() {
        destroy();
    }

    @Override
    public void destroy() {
        // Acts only when a viewer is recorded and reports itself showing.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }
}

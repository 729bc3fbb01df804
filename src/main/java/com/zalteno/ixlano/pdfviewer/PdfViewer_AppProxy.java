/*
 * Registers the PDF viewer module with the Weex engine under the name "IxlaNo-PdfViewer" when the
 * app starts, printing any registration error instead of rethrowing it.
 */
package com.zalteno.ixlano.pdfviewer;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;

import io.dcloud.weex.AppHookProxy;

public class PdfViewer_AppProxy implements AppHookProxy {

    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerModule("IxlaNo-PdfViewer", PdfViewerModule.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Callback through which a dialog passes the values the user chose, as JSON, back to its host.
 */
package com.zalteno.ixlano.pdfviewer;

import com.alibaba.fastjson.JSONObject;

public interface DialogListener {
    void setActivityValues(JSONObject values);
}

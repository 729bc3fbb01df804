/*
 * Holds one public Toast field for callers to set and reuse.
 */
package com.zalteno.boxcamera;

import android.widget.Toast;

public class ToastBoxer {
    public Toast toast;// 提示

}

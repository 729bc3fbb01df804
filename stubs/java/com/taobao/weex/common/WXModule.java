// Stand-in for the uni-app/weex host (not served by any registry here): the base of a script
// module; the host sets mWXSDKInstance before calling it.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}

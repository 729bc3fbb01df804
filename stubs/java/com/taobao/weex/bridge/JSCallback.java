// Stand-in for the uni-app/weex host (not served by any registry here): the callback a module
// method answers script with.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}

// Stand-in for the uni-app/weex host (not served by any registry here): the hook a plug-in
// implements so the host calls it when the application is created.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}

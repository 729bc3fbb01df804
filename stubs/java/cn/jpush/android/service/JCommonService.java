// Stand-in for the JPush Android SDK (not served by any registry here): the base of the app's
// push service; it does nothing and binds nothing.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

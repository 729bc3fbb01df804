package app.main.callback;

import android.app.Activity;
import android.os.Handler;
import android.os.Process;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.jsbridge.ToastUtil;

import app.webview.c_2;
import app.webview.e0;
import app.webview.g0;
import app.webview.h0;
import app.webview.l0;
import app.webview.z0;

import com.ixlano.www.MainActivity;
import com.ixlano.www.app.IxlaNoApp;

/**
 * Receives the page's answer to a back request. Only "false" or "null" lead to native handling;
 * any other answer leaves the back action to the page.
 */
final public class WebBackCallback implements ValueCallback {
    public final MainActivity activity;

    public WebBackCallback(MainActivity aActivity) {
        super();
        activity = aActivity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        MainActivity activity = this.activity;
        // The value must be a String, otherwise the cast throws.
        String message = (String) value;
        // The page did not consume the back action, so handle it natively
        if ("false".equals(message) || "null".equals(message)) {
            c_2 web = activity.homeFragment.getWebManager();
            g0 backNavigator = web.k_2;
            // The g0 is built once and cached in web.k_2, so later presses reuse the same WebView
            // and h0.
            if (backNavigator == null) {
                WebView webView = ((e0) web.d).l;
                h0 fullscreenCallback = web.w;
                if (fullscreenCallback == null) {
                    l0 fullscreenHost = web.t;
                    // Only a z0 host is cast to h0 and cached in web.w; any other host gives the
                    // g0 a null h0.
                    if (fullscreenHost instanceof z0) {
                        fullscreenCallback = (h0) fullscreenHost;
                        web.w = fullscreenCallback;
                    } else {
                        fullscreenCallback = null;
                    }
                }
                backNavigator = new g0(webView, fullscreenCallback);
                web.k_2 = backNavigator;
            }
            // Let the interceptor handle it first, then fall back to the web history
            boolean handled;
            h0 interceptor = backNavigator.b;
            // An h0 whose a() returns true consumes the press; otherwise the WebView steps back if
            // it has history.
            if (interceptor == null || !interceptor.a()) {
                WebView navWebView = backNavigator.a;
                if (navWebView == null || !navWebView.canGoBack()) {
                    handled = false;
                } else {
                    backNavigator.a.goBack();
                    handled = true;
                }
            } else {
                handled = true;
            }
            if (handled) {
                return;
            }

            // A second unhandled press while isReady is still set exits the app instead of showing
            // the toast again.
            if (activity.isReady) {
                // Second back press: drop the cache mode, close every activity and end the process
                ((c.h.a.a) activity.homeFragment.getWebManager().e).b.setCacheMode(WebSettings.LOAD_NO_CACHE);

                for (Activity activity1 : ((IxlaNoApp) activity.getApplicationContext()).activities) {
                    activity1.finish();
                }

                Process.killProcess(Process.myPid());
                return;
            }
            Toast toast;
            toast = ToastUtil.toast;
            toast.setText("再次操作将退出APP");
            toast = ToastUtil.toast;
            toast.show();
            // If mainHandler is null, nothing is scheduled here to clear isReady after the 3000 ms
            // delay.
            activity.isReady = true;
            Handler handler = activity.mainHandler;
            if (handler != null) {
                handler.postDelayed(new ResetFlagTask(activity), (long) 3000);
            }
        }
    }
}

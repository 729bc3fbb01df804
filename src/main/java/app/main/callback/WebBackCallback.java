package app.main.callback;

import android.app.Activity;
import android.os.Handler;
import android.os.Process;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixlano.www.utils.ToastUtil;

import com.just.agentweb.AgentWeb;

import com.ixlano.www.MainActivity;
import com.ixlano.www.app.IxlaNoApp;

/**
 * Receives the page's answer to a back request. Only "false" or "null" lead to native handling;
 * any other answer leaves the back action to the page.
 */
final public class WebBackCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public WebBackCallback(MainActivity aActivity) {
        super();
        activity = aActivity;
    }

    @Override
    public final void onReceiveValue(String value) {
        // The page did not consume the back action, so handle it natively
        if ("false".equals(value) || "null".equals(value)) {
            AgentWeb web = activity.homeFragment.agentWeb;
            // AgentWeb steps back in the web history when it has any
            boolean handled = web.back();
            if (handled) {
                return;
            }

            // A second unhandled press while isReady is still set exits the app instead of showing
            // the toast again.
            if (activity.isReady) {
                // Second back press: drop the cache mode, close every activity and end the process
                activity.homeFragment.agentWeb.getAgentWebSettings().getWebSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                for (Activity openActivity : ((IxlaNoApp) activity.getApplicationContext()).activities) {
                    openActivity.finish();
                }

                Process.killProcess(Process.myPid());
                return;
            }
            ToastUtil.INSTANCE.getMToast().setText("再次操作将退出APP");
            ToastUtil.INSTANCE.getMToast().show();
            // If mainHandler is null, nothing is scheduled here to clear isReady after the 3000 ms
            // delay.
            activity.isReady = true;
            Handler handler = activity.mainHandler;
            if (handler != null) {
                handler.postDelayed(new ResetBackPressTask(activity), 3000);
            }
        }
    }
}

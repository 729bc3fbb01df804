/*
 * Shows the home web view and, when the activity holds a pending jump target, loads the site's
 * menu page with that target passed as an encoded turl parameter. In either case it then shows the
 * home fragment, hides the mask image and clears jumpTargetUrl so the same jump is not replayed. A
 * checked exception from URL encoding is rethrown unchanged through sneakyThrow.
 */
package app.main.callback;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import app.browser.ClearHistoryTask;
import app.browser.WebFragment;

import com.ixlano.www.MainActivity;
import com.ixlano.www.R;

import java.net.URLEncoder;
import java.util.HashMap;

public final class LoadJumpUrlTask implements Runnable {
    public final MainActivity activity;

    public LoadJumpUrlTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        try {
            activity.findViewById(R.id.homeFragment).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.pdfFragment).setVisibility(View.VISIBLE);
            WebFragment webFragment = activity.homeFragment;
            String target = activity.jumpTargetUrl;
            // An empty target skips the page load but still reveals home and hides the mask below.
            if (!"".equals(target)) {
                Context applicationContext = webFragment.mainActivity.getApplicationContext();
                String wapUrl = String.valueOf(applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", Context.MODE_PRIVATE).getString("WAP_URL", ""));
                HashMap headers = new HashMap();
                headers.put("Accept-Encoding", "gzip");
                WebView webView = webFragment.agentWeb.getWebCreator().getWebView();
                StringBuilder sb = new StringBuilder();
                sb.append(wapUrl);
                sb.append("pages/index/menus");
                // The menu page itself is loaded without a parameter; any other target is appended
                // encoded. For example, target "a/b?x=1" gives
                // "<WAP_URL>pages/index/menus?turl=a%2Fb%3Fx%3D1".
                sb.append(!"pages/index/menus".equals(target) ? "?turl=" + URLEncoder.encode(target, "UTF-8") : "");
                webView.loadUrl(sb.toString(), headers);
                webView.postDelayed(new ClearHistoryTask(webView), 5);
            }
            activity.getSupportFragmentManager().beginTransaction().show(activity.homeFragment).commit();
            activity.maskImage.setVisibility(View.GONE);
            // The target is reset to "" rather than null, because the check above compares with
            // "": a null would pass that check and then fail inside URLEncoder.encode.
            activity.jumpTargetUrl = "";
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (URLEncoder.encode) unchanged from run()
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

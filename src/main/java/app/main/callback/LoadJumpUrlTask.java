package app.main.callback;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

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
            MainActivity mainActivity = this.activity;
            int i = MainActivity.DEFAULT_CODE;
            mainActivity.findViewById(R.id.homeFragment).setVisibility(View.VISIBLE);
            mainActivity.findViewById(R.id.pdfFragment).setVisibility(View.VISIBLE);
            WebFragment webFragment = mainActivity.homeFragment;
            String str = mainActivity.jumpTargetUrl;
            // An empty jumpTargetUrl skips navigation but still shows home, hides the mask and
            // resets the field.
            if (!"".equals(str)) {
                Context applicationContext = webFragment.mainActivity.getApplicationContext();
                String valueOf = String.valueOf(applicationContext.getSharedPreferences("BOX_SHARE_SHARESPACE", 0).getString("WAP_URL", ""));
                HashMap hashMap = new HashMap();
                hashMap.put("Accept-Encoding", "gzip");
                WebView webView = webFragment.agentWeb.getWebCreator().getWebView();
                StringBuilder sb = new StringBuilder();
                sb.append(valueOf);
                sb.append("pages/index/menus");
                // Any target other than the menus page itself is URL-encoded into a turl
                // parameter, e.g. "a/b" becomes "?turl=a%2Fb".
                sb.append(!"pages/index/menus".equals(str) ? "?turl=" + URLEncoder.encode(str, "UTF-8") : "");
                webView.loadUrl(sb.toString(), hashMap);
                // ClearHistoryTask runs 5 ms after the load is started.
                webView.postDelayed(new ClearHistoryTask(webView), 5);
            }
            mainActivity.getSupportFragmentManager().beginTransaction().show(mainActivity.homeFragment).commit();
            ImageView imageView = mainActivity.maskImage;
            imageView.setVisibility(8);
            // Reset so the next run sees an empty target and does not reload it.
            mainActivity.jumpTargetUrl = "";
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

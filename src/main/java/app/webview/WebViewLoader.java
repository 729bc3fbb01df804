/*
 * Loads URLs into a WebView from any thread. loadUrl checks whether it is on the main looper; if
 * not, it posts itself to the shared WebUtils.mainHandler, creating that handler on first use, and
 * returns at once, so the load happens later. On the main thread it chooses between the header and
 * no-header WebView overloads.
 */
package app.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Map;

public class WebViewLoader implements WebViewInterface {
    public WebView webView;
    public WebHelper webClient;

    public WebViewLoader(WebView webView, WebHelper helper) {
        this.webView = webView;
        this.webClient = helper;
    }

    public void loadUrl(final String url, final Map<String, String> headers) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // WebView must be driven from the main thread, so re-post the call there
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Running on the main thread now, the repeated call passes the looper check
                    // and does the real load.
                    loadUrl(url, headers);
                }
            };
            if (WebUtils.mainHandler == null) {
                WebUtils.mainHandler = new Handler(Looper.getMainLooper());
            }
            WebUtils.mainHandler.post(task);
            return;
        }
        // A null or empty header map uses the one-argument loadUrl, so both cases send the same
        // request.
        if (headers != null && !headers.isEmpty()) {
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }
}

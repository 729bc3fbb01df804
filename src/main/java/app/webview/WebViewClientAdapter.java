/*
 * Both constructors pass null to BaseWebClient; the WebViewClient argument is ignored, and parent
 * is never set here.
 */
package app.webview;

import android.webkit.WebViewClient;

public class WebViewClientAdapter extends BaseWebClient {
    public WebViewClientAdapter parent;

    public WebViewClientAdapter() {
        super(null);
    }

    public WebViewClientAdapter(WebViewClient actual) {
        super(null);
    }
}

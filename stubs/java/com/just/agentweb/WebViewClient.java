// Stand-in for the AgentWeb library (not served here): the WebViewClient base it hands to the WebView.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}

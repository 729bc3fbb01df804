// Stand-in for the AgentWeb library (not served here): the WebChromeClient base it hands to the WebView.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}

/*
 * Leaves a WebView's fullscreen video mode. handleBackPress makes back close the custom view while
 * one is set. hideCustomView forces portrait, restores the window flags recorded in hiddenFlags,
 * removes and hides the custom view and its container, notifies the chrome client's callback and
 * shows the WebView again. A non-null customView marks fullscreen as active; nothing in this class
 * sets customView, customViewContainer or customViewCallback.
 */
package app.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.util.Pair;

import java.util.HashSet;
import java.util.Set;

public class FullscreenVideoHelper implements FullscreenHost, FullscreenCallback {
    public Activity activity;

    public WebView webView;

    /**
     * Each pair is applied as first = mask and second = flag values in Window.setFlags when the
     * view is hidden.
     */
    public Set<Pair<Integer, Integer>> hiddenFlags;

    public View customView;

    public ViewGroup customViewContainer;

    public WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    public boolean handleBackPress() {
        // Returns true only after closing a custom view, telling the caller that the back press
        // was consumed.
        if (customView != null) {
            hideCustomView();
            return true;
        }
        return false;
    }

    public FullscreenVideoHelper(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.hiddenFlags = new HashSet<Pair<Integer, Integer>>();
    }

    public void hideCustomView() {
        if (customView == null) {
            return;
        }

        if (activity != null && activity.getRequestedOrientation() !=
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (!hiddenFlags.isEmpty()) {
            for (Pair<Integer, Integer> flags : hiddenFlags) {
                activity.getWindow().setFlags(flags.second, flags.first);
            }
            hiddenFlags.clear();
        }

        customView.setVisibility(View.GONE);
        if (customViewContainer != null && customView != null) {
            customViewContainer.removeView(customView);
        }
        if (customViewContainer != null) {
            customViewContainer.setVisibility(View.GONE);
        }

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }

        // customView is cleared after the callback runs; from then on handleBackPress returns
        // false and another hideCustomView call returns at once.
        customView = null;
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }
}

// Stand-in for the AgentWeb library (not served here): the settings holder of AgentWeb.
package com.just.agentweb;

public interface IAgentWebSettings<T extends android.webkit.WebSettings> {
    T getWebSettings();
}

/*
 * Holds an Android Context for others to read, and declares an empty ProviderListener
 * implementation.
 */
package app.async;

import android.content.Context;

/**
 * Holds a context.
 */

public class ContextProvider implements ServiceProvider
{
    public static class ContextListener implements ProviderListener { }

    public Context context;

    public ContextProvider(Context context) {
        this.context = context;
    }
}

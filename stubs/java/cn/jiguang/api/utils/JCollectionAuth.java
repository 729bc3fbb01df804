// Stand-in for the JPush Android SDK (not served by any registry here): the data-collection
// consent switch, kept in a static.
package cn.jiguang.api.utils;

import android.content.Context;

public final class JCollectionAuth {
    private static volatile boolean auth;

    private JCollectionAuth() {
    }

    public static void setAuth(Context context, boolean value) {
        auth = value;
    }

    /** For runs and tests: the last value given to setAuth (false before any). */
    public static boolean isAuthorized() {
        return auth;
    }
}

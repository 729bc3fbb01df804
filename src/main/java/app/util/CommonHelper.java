/*
 * Static one-line helpers that build strings, scale floats, draw on a canvas, fill request
 * parameters and report errors for callers. No method keeps state between calls. Several mutate
 * the builders passed in and return their full text, so callers see the change in both places.
 */
package app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.open.utils.k;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.network.ReqParam;

import e.y.x.b.r0.f.q;
import e.y.x.b.r0.f.z.b_2;
import e.y.x.b.r0.m.l1.j;

/**
 * A helper class containing common utility methods
 */

public class CommonHelper {
    public static String joinWithInt(String prefix, int id) {
        return prefix + id;
    }

    public static String joinWithIntAndSuffix(String prefix, int id, String suffix) {
        return prefix + id + suffix;
    }

    public static String joinWithTwoInts(String prefix, int id, String middle, int id2) {
        return prefix + id + middle + id2;
    }

    public static String joinWithLong(String prefix, long value) {
        return prefix + value;
    }

    /**
     * Maps value from one range to another: (10 - 2) * 3 + 1 = 25.
     */
    public static float scaleAndOffset(float value, float oldOffset, float newScale, float newOffset) {
        return (value - oldOffset) * newScale + newOffset;
    }

    /**
     * Reverses scaleAndOffset's scaling: (25 - 1) / 3 + 2 = 10. A newScale of 0 gives infinity or
     * NaN under float rules instead of an exception.
     */
    public static float divideAndOffset(float value, float oldOffset, float newScale, float newOffset) {
        return (value - oldOffset) / newScale + newOffset;
    }

    /**
     * String concatenation writes "null" for a null Fragment or string argument instead of
     * throwing.
     */
    public static String concatFragment(String prefix, Fragment f, String suffix) {
        return prefix + f + suffix;
    }

    public static String concatObject(String prefix, Object o) {
        return prefix + o;
    }

    public static String concatTwo(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Mutates sb, so its earlier contents appear at the start of the returned string.
     */
    public static String appendTwo(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static StringBuffer newStringBuffer(String s) {
        return new StringBuffer().append(s);
    }

    public static StringBuilder newStringBuilderFromChar(char c) {
        return new StringBuilder().append(c);
    }

    public static StringBuilder newStringBuilderFrom(String s) {
        return new StringBuilder().append(s);
    }

    public static StringBuilder newStringBuilderWithInt(String s, int i, String end) {
        return new StringBuilder().append(s).append(i).append(end);
    }

    public static StringBuilder newStringBuilderPair(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    /**
     * restore must follow a matching save by the caller, since it pops the canvas state saved
     * there. The return value is unrelated to the drawing; for example, 10 and 3 give 7.
     */
    public static int drawOvalAndDiff(Canvas canvas, RectF rectF, Paint paint, int dividend, int divisor) {
        canvas.drawOval(rectF, paint);
        canvas.restore();
        return dividend - divisor;
    }

    public static StringBuilder newStringBuilderThree(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    public static StringBuilder newStringBuilderFive(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    public static StringBuilder newStringBuilderWithObject(String s, j obj, String end) {
        return new StringBuilder().append(s).append(obj).append(end);
    }

    /**
     * Builds from a builder seeded with from, passes flags to its c method, and returns what f
     * produces.
     */
    public static q mergeMessages(q from, q flags) {
        q.c_2 builder = q.newBuilder(from);
        builder.c(flags);
        return builder.f();
    }

    /**
     * Wraps the three values in one UiError and delivers it synchronously to listener.onError; a
     * null listener throws NullPointerException.
     */
    public static void notifyError(int code, String subCode, String msg, IUiListener listener) {
        listener.onError(new UiError(code, subCode, msg));
    }

    /**
     * Adds, in this order: key2 with the value stored under key1 for ctx1, key4 with the value
     * stored under key3 for ctx2, and key5 with value5 directly.
     */
    public static void addSharedParams(Context ctx1, String key1, ReqParam params, String key2,
                                       Context ctx2, String key3, String key4, 
                                       String key5, String value5) {
        params.addParam(key2, Util.getSharePersistent(ctx1, key1));
        params.addParam(key4, Util.getSharePersistent(ctx2, key3));
        params.addParam(key5, value5);
    }

    /**
     * The result of k.i(token) is Base64-encoded with base64Flags, for example Base64.NO_WRAP, and
     * appended to sb. Then all of sb, including any earlier contents, is appended to sb1.
     */
    public static void appendBase64Encoded(String token, int base64Flags, StringBuilder sb, StringBuffer sb1) {
        sb.append(Base64.encodeToString(k.i(token), base64Flags));
        sb1.append(sb.toString());
    }

    /**
     * Logs at verbose level: message followed by the Fragment's toString.
     */
    public static void logVerbose(String message, Fragment fragment, String tag) {
        Log.v(tag, message + fragment);
    }

    public static void appendFour(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    /**
     * The Boolean from d(index) is unboxed on return, so a null value throws NullPointerException
     * if the call before it returns normally.
     */
    public static boolean getCheckedBoolean(b_2.b_3 data, int index, String msg) {
        Boolean value = data.d(index);
        e.u.c.j.c(value, msg);
        return value;
    }

    public static ReqParam newParam(String key, String val) {
        ReqParam params = new ReqParam();
        params.addParam(key, val);
        return params;
    }

    /**
     * Returns the whole builder's text, not just the part appended from view.v().
     */
    public static String appendViewValue(RecyclerView view, StringBuilder sb) {
        sb.append(view.v());
        return sb.toString();
    }

    public static String concatChar(String prefix, char c, String suffix) {
        return prefix + c + suffix;
    }
}

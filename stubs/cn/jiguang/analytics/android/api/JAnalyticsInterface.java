// Stand-in for the analytics SDK (a remote service, not rebuilt): it sends nothing anywhere and writes each
// call and its arguments to android.util.Log under the tag "JAnalytics".
package cn.jiguang.analytics.android.api;

import android.content.Context;
import android.util.Log;

public final class JAnalyticsInterface {
    public static final String TAG = "JAnalytics";

    public static void init(Context context) {
        Log.i(TAG, "init");
    }

    public static void setDebugMode(boolean debug) {
        Log.i(TAG, "setDebugMode " + debug);
    }

    public static void initCrashHandler(Context context) {
        Log.i(TAG, "initCrashHandler");
    }

    public static void setChannel(Context context, String channel) {
        Log.i(TAG, "setChannel " + channel);
    }

    public static void onPageStart(Context context, String page) {
        Log.i(TAG, "onPageStart " + page);
    }

    public static void onPageEnd(Context context, String page) {
        Log.i(TAG, "onPageEnd " + page);
    }

    public static void onEvent(Context context, Event event) {
        Log.i(TAG, "onEvent " + event);
    }
}

// Stand-in for the vendor SDK's log: writes to the platform log.
package com.rendator.sdk;

public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}

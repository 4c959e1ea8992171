package com.lanvino.common.util

/**
 * The app's log: every line goes to the platform log under the caller's tag.
 */
object Log {

    @JvmStatic
    fun v(tag: String, msg: String) {
        android.util.Log.v(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String, t: Throwable? = null) {
        android.util.Log.d(tag, msg, t)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        android.util.Log.i(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, t: Throwable? = null) {
        android.util.Log.w(tag, msg, t)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) {
        android.util.Log.e(tag, msg, t)
    }

    /** A failure the app can go on after: logged as an error and reported like any unexpected state. */
    @JvmStatic
    @JvmOverloads
    fun fail(tag: String, msg: String, t: Throwable? = null) {
        e(tag, msg, t)
        CrashInDebug.with(tag, t ?: IllegalStateException(msg))
    }

    @JvmStatic
    fun getStackTraceString(t: Throwable?): String = android.util.Log.getStackTraceString(t)
}

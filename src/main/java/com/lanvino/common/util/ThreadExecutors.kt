package com.lanvino.common.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Where work runs: the main thread, a small background pool, or a background thread with a Looper. */
object ThreadExecutors {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val lightWork: ExecutorService by lazy {
        Executors.newFixedThreadPool(2) { r -> Thread(r, "light-work").apply { isDaemon = true } }
    }

    private val looperHandler by lazy { Handler(HandlerThread("looper-work").apply { start() }.looper) }

    /** Runs [work] on the main (UI) thread, later. */
    @JvmStatic
    fun scheduleForegroundWork(work: Runnable) {
        mainHandler.post(work)
    }

    /** Runs short [work] off the main thread. */
    @JvmStatic
    fun scheduleLightWork(work: Runnable) {
        lightWork.execute(work)
    }

    /** Runs [work] on a background thread that has a Looper, for platform callbacks that need one. */
    @JvmStatic
    fun scheduleOnThreadWithLooper(work: Runnable) {
        looperHandler.post(work)
    }
}

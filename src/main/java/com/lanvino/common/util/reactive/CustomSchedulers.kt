package com.lanvino.common.util.reactive

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executors

/**
 * Schedulers of the app's own threads.
 */
object CustomSchedulers {

    /** One thread for lifecycle events, so they reach observers in the order they were published. */
    private val lifecycles: Scheduler by lazy {
        Schedulers.from(Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "lifecycles").apply { isDaemon = true }
        })
    }

    @JvmStatic
    fun lifecycles(): Scheduler = lifecycles
}

package com.lanvino.common.util

import com.lanvino.common.controller.ClientConfig

/**
 * Reports a state that should never happen. Release builds log it and go on; debug builds
 * ([ClientConfig.isDebugMode]) throw, so the fault shows where it happened.
 */
object CrashInDebug {

    @JvmStatic
    fun with(tag: String, message: String) {
        with(tag, IllegalStateException(message))
    }

    @JvmStatic
    fun with(tag: String, t: Throwable) {
        Log.e(tag, "Unexpected: ${t.message}", t)
        if (ClientConfig.get().isDebugMode()) {
            throw if (t is RuntimeException) t else RuntimeException(t)
        }
    }
}

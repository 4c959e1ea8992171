/*
 * One partial wake lock is shared by every caller and guarded by the object's monitor, so acquire
 * and release may run on different threads. A second acquire while the lock is held does nothing.
 */
package com.lanvino.common.modules.android

import android.content.Context
import android.os.PowerManager

/** Keeps the CPU awake while an incoming call push is handled, at most [TIMEOUT_MS]. */
object IncomingCallWakeLock {

    private const val TIMEOUT_MS = 30_000L
    private var wakeLock: PowerManager.WakeLock? = null

    @Synchronized
    fun acquireWakeLock(context: Context) {
        if (wakeLock?.isHeld == true) return
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The timeout frees the lock if release is never called.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lanvino:incoming-call").apply { acquire(TIMEOUT_MS) }
    }

    @Synchronized
    fun releaseWakeLock() {
        // Skips release once the timeout has already freed the lock.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
    }
}

package com.lanvino.common.util

import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Locale

object AndroidUtils {

    private const val TAG = "AndroidUtils"

    /**
     * Starts the service; where the platform refuses a start from the background (Android 8+),
     * starts it as a foreground service instead. [source] names the caller in the log.
     */
    @JvmStatic
    fun startServiceCompat(context: Context, intent: Intent, source: String) {
        Log.d(TAG, "startServiceCompat from $source: $intent")
        try {
            context.startService(intent)
        } catch (e: IllegalStateException) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw e
            Log.i(TAG, "Background start refused, starting as foreground service ($source)")
            context.startForegroundService(intent)
        }
    }

    @JvmStatic
    fun getCurrentLocale(context: Context): Locale {
        val configuration = context.resources.configuration
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) configuration.locales[0] else configuration.locale
    }

    @JvmStatic
    fun convertDpsToPixels(context: Context, dps: Int): Float = dps * context.resources.displayMetrics.density
}

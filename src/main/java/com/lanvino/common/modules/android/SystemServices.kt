/*
 * Each property looks its service up again on every read instead of caching it, always through the
 * application context. Holding this object therefore never keeps a passed-in activity alive.
 */
package com.lanvino.common.modules.android

import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.view.WindowManager

/** The platform services the app uses, from the application context. */
class SystemServices(context: Context) {

    /**
     * Taking applicationContext here means the possibly short-lived context passed in is not kept.
     */
    private val appContext = context.applicationContext

    val notificationManager: NotificationManager
        get() = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val telephonyManager: TelephonyManager
        get() = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    val applicationWindowManager: WindowManager
        get() = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    val powerManager: PowerManager
        get() = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
}

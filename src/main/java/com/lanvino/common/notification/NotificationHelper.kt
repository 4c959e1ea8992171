/*
 * The active map is the shared state here. Additions, the cancel-all copy and the typed removal
 * run under the object's monitor, while posting itself is not synchronized. The id generators
 * shift caller ids into their own ranges.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.content.Context
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring

/** Posts notifications and remembers which type is shown under each id, so they can be cancelled. */
object NotificationHelper {

    private const val INCOMING_CALL_ID_BASE = 2000
    private const val MENTION_ID_BASE = 100_000

    private val activeMap = HashMap<Int, ENotificationType>()

    /**
     * Example: call 7 gets id 2007.
     */
    @JvmStatic
    fun generateIncomingCallNotificationId(callId: Int): Int = INCOMING_CALL_ID_BASE + callId

    /**
     * Example: message 250001 gives 100000 + 50001 = 150001. Ids repeat every 100000 messages and
     * lie between 100000 and 199999 for non-negative message ids.
     */
    @JvmStatic
    fun generateMentionNotificationId(messageId: Long): Int = MENTION_ID_BASE + (messageId % MENTION_ID_BASE).toInt()

    @JvmStatic
    fun postNotification(id: Int, notification: Notification, notificationManager: NotificationManagerCompat) =
            notificationManager.notify(id, notification)

    @JvmStatic
    @Synchronized
    fun addToActiveMap(type: ENotificationType, id: Int) {
        activeMap[id] = type
    }

    /** Cancels every notification recorded in the active map. */
    @JvmStatic
    fun cancelNotifications(notificationManager: NotificationManagerCompat) {
        // Copies and clears under the lock, then cancels outside it, so the manager is never
        // called while the lock is held.
        val ids = synchronized(this) { activeMap.keys.toList().also { activeMap.clear() } }
        ids.forEach { notificationManager.cancel(it) }
    }

    /** Cancels [id] only while [type] is the one recorded for it. */
    @JvmStatic
    fun cancelNotifications(id: Int, type: ENotificationType, notificationManager: NotificationManagerCompat) {
        // Map.remove(key, value) removes only when the recorded type matches, so a different type
        // now recorded under the same id stays.
        val recorded = synchronized(this) { activeMap.remove(id, type) }
        if (recorded) {
            notificationManager.cancel(id)
        }
    }

    @JvmStatic
    fun setLightsOn(builder: NotificationCompat.Builder, settings: ISettingsReader<ESetting>, context: Context) {
        // Lights in the brand tint from settings, on for 1000 ms and off for 2000 ms.
        builder.setLights(Coloring.decodeColor(settings.getStr(ESetting.ColorBrandTint)), 1000, 2000)
    }
}

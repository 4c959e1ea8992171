/*
 * Keeps the service's ongoing status notification, whose text gives how many enabled accounts are
 * registered. The constructor creates the channel and attaches as an accounts state observer, and
 * each registration state change then reposts the notification from the main thread.
 * createTemporaryStatus shows the same notification through startForeground; setupNotification
 * later replaces it in place because both use NotificationId.status. destroy detaches the observer
 * and cancels the notification.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.util.ControllersService

/** The service's ongoing status notification: how many enabled accounts are registered. */
class NotificationStatus(private val context: Context,
                         private val notificationManager: NotificationManagerCompat,
                         systemNotificationManager: NotificationManager,
                         private val accounts: IAccounts) : IAccountsStateObserver {

    /**
     * Posting through this handler runs each rebuild on the main thread, whatever thread the state
     * callback came on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Minimum importance and no badge keep the status out of the way; the channel exists
            // only from Android O.
            val channel = NotificationChannel(NotificationChannelId.CONNECTIVITY_CHANNEL_ID,
                    context.getString(R.string.tNotificationChannelConnectivityTitle), NotificationManager.IMPORTANCE_MIN)
            channel.setShowBadge(false)
            systemNotificationManager.createNotificationChannel(channel)
        }
        accounts.attachStateObserver(this)
    }

    fun setupNotification() = notificationManager.notify(NotificationId.status, build())

    /** Makes the service a foreground one before the controllers exist. */
    fun createTemporaryStatus(service: ControllersService) = service.startForeground(NotificationId.status, build())

    fun destroy() {
        accounts.detachStateObserver(this)
        notificationManager.cancel(NotificationId.status)
    }

    /**
     * The arguments go unused: build recounts every account on each change.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {
        mainHandler.post { setupNotification() }
    }

    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}

    private fun build(): Notification {
        // Disabled accounts count in neither number: three accounts, two enabled and one of those
        // registered, give 1 of 2.
        val enabled = accounts.accounts.filter { it.isEnabled }
        val registered = enabled.count { it.state == ERegistrationState.Registered }
        val intent = Intent(context, ModuleClassFinder.instance.mainActivityClass)
        // Flags 0 with request code status reuse any matching PendingIntent as it is; its intent
        // never changes between builds.
        return NotificationCompat.Builder(context, NotificationChannelId.CONNECTIVITY_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify_status)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.tStatusRegisteredAccounts, registered, enabled.size))
                .setShowWhen(false)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, NotificationId.status, intent, 0))
                .build()
    }
}

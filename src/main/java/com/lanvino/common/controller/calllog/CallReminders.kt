/*
 * Schedules one-shot alarms that broadcast back into this app when due. A receiver registered at
 * construction reads the name, date and content from the intent and passes them to every observer
 * of [observable]. [schedule] and the receiver share the action and the extra keys in the
 * companion, so both must change together. The receiver is registered dynamically in init, so a
 * reminder reaches observers only if an instance has registered it by the time the alarm fires.
 */
package com.lanvino.common.controller.calllog

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.lanvino.common.util.SyncObservableDelegate

/** Reminders to call someone back: each fires at the time it was set for and tells the observers. */
class CallReminders(private val context: Context) {

    interface IObserver {
        fun onCallReminder(name: String, date: String, content: String)
    }

    val observable = SyncObservableDelegate<IObserver>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a name or a date is dropped. A missing content becomes empty, so
            // observers always get three non-null strings.
            val name = intent.getStringExtra(KEY_NAME) ?: return
            val date = intent.getStringExtra(KEY_DATE) ?: return
            val content = intent.getStringExtra(KEY_CONTENT) ?: ""
            observable.notifyObservers { it.onCallReminder(name, date, content) }
        }
    }

    init {
        context.registerReceiver(receiver, IntentFilter(ACTION))
    }

    /** Sets a reminder for [name] at [triggerAtMillis]; a reminder with the same name and date is replaced. */
    fun schedule(name: String, date: String, content: String, triggerAtMillis: Long) {
        // setPackage limits the broadcast to this app's package, so its own receiver is the one
        // that gets it.
        val intent = Intent(ACTION).setPackage(context.packageName)
                .putExtra(KEY_NAME, name).putExtra(KEY_DATE, date).putExtra(KEY_CONTENT, content)
        // The request code is derived from name + date, and FLAG_UPDATE_CURRENT refreshes the
        // extras. Scheduling the same pair again therefore reuses the pending intent, and the
        // alarm set below replaces the earlier one.
        val pendingIntent = PendingIntent.getBroadcast(context, (name + date).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
    }

    private companion object {
        const val ACTION = "com.lanvino.voip.action.CALL_REMINDER"
        const val KEY_NAME = "KEY_CALL_REMINDER_NAME"
        const val KEY_DATE = "KEY_CALL_REMINDER_DATE"
        const val KEY_CONTENT = "KEY_CALL_REMINDER_CONTENT"
    }
}

/*
 * Schedules a call reminder one minute ahead and checks that nothing is posted before its alarm
 * fires. Once the alarm's operation is sent by hand, the reminder notification must appear with
 * the scheduled text as its body.
 */
package com.lanvino.common.notification

import android.app.AlarmManager
import android.app.Notification
import android.content.Context

import com.lanvino.common.modules.BriaGraph

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A call reminder, in a process of its own: its alarm and broadcast go through the graph's context. */
class CallReminderNotificationTest : ServiceStarted() {

	@Test
	fun callReminderPostsItsNotificationAtItsTime() {
		BriaGraph.callReminders.schedule("Alice", "17.12.2026", "Call Alice back", System.currentTimeMillis() + 60_000)
		val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE) as AlarmManager)
		assertNull(posted("Call reminder"))

		// Robolectric's AlarmManager never fires by itself, so sending the next scheduled
		// operation plays the alarm going off.
		alarms.peekNextScheduledAlarm()!!.operation!!.send()
		assertEquals("Call Alice back", waitFor("reminder") { posted("Call reminder") }.extras.getString(Notification.EXTRA_TEXT))
	}
}

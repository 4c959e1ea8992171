package com.lanvino.common.notification

import com.lanvino.voip.ui.main.MainActivity
import com.rendator.sdk.SipCallApi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Answer on the incoming-call notification, in a process of its own: it opens the call screen from the graph's context. */
class AnswerCallNotificationTest : ServiceStarted() {

	@Test
	fun answerFromTheNotificationAnswersTheCallAndOpensTheCallScreen() {
		SipCallApi.CallFromOutside("alice@sip.test", "Alice", "bob@sip.test")
		val incoming = waitFor("incoming call") { posted("Incoming call") }

		send(incoming.actions.first { it.title == "Answer" }.actionIntent)
		waitFor("call answered") { calls.getActiveCall() }
		assertNull(posted("Incoming call"))
		assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
	}
}

/*
 * Checks that a message naming the user in a room posts a mention notification. With persistent
 * chat rooms on, one signed-in account creates and joins a room through the SDK's multi-user chat
 * API and gives the second account an affiliation. The test waits until the room is stored for
 * that second account, then sends two messages, only the second naming it. It expects exactly one
 * notification on the mention channel, with a title and text from the app's string resources and
 * the stored room's name appended to the text.
 */
package com.lanvino.common.notification

import android.app.Notification

import com.lanvino.common.R
import com.lanvino.common.controller.im.ImProgramTest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.rendator.sdk.XmppApiMultiUserChat
import com.rendator.sdk.handler.XmppMultiUserChatHandler

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Mentions of the user in a room joined by an account of the program, the other occupant acting on the SDK directly. */
@RunWith(RobolectricTestRunner::class)
class NotificationMentionTest : ImProgramTest() {

	/**
	 * Settings live in the graph, which outlasts a single test, so the flag is reset for whatever
	 * runs next in the same process.
	 */
	@After
	fun roomsOff() {
		BriaGraph.settings[ESetting.FeaturePersistentChatRooms] = false
	}

	private fun mentions() = shadowOf(BriaGraph.systemServices.notificationManager).allNotifications.filter { it.channelId == "mention_channel_id" }

	@Test
	fun aRoomMessageThatMentionsTheUserPostsTheMentionNotification() {
		BriaGraph.settings[ESetting.FeaturePersistentChatRooms] = true
		val kim = XmppApiMultiUserChat.get(signIn("kim").sdkXmppAccount!!).apply { setHandler(object : XmppMultiUserChatHandler {}) }
		signIn("lee")
		val room = kim.createChat("")
		room.join(false, true, "kim", "", "since:0", ArrayList())
		// The test then waits for the room to appear among the stored chat rooms of the second
		// account.
		room.changeJidAffiliation("lee@xmpp.test", 3, "")
		// The stored room is kept for its name, which the mention text must end with.
		val stored = await { BriaGraph.imData.chatRepo.getAllChatRooms().blockingGet().find { it.accountId == "lee@xmpp.test" } }

		room.sendMessage("hi all", "")
		room.sendMessage("hello @lee", "")
		// singleOrNull yields null until exactly one mention is posted, so a message without the
		// mention, or a second mention notification, would keep await waiting.
		val posted = await { mentions().singleOrNull() }
		val app = RuntimeEnvironment.getApplication()
		assertEquals(app.getString(R.string.tNotificationMention), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
		assertEquals(app.getString(R.string.tNotificationMentionContent) + stored.name, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
	}
}

/*
 * Signs XMPP accounts in through the XmppAccounts rule and has one account add another to its
 * roster. It then polls with the rule's await until the subscription shows up in the graph's buddy
 * requests or in the posted notification titles. The notification's title changes with the request
 * count and disappears once every request is declined.
 */
package com.lanvino.common.notification

import android.app.Notification
import com.lanvino.common.controller.contacts.buddy.declineAll
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppAccounts
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Subscription requests from the XMPP stand-in reaching the program's buddy requests and their notification. */
@RunWith(RobolectricTestRunner::class)
class BuddyRequestNotificationTest {
	@get:Rule
	val xmpp = XmppAccounts()

	@Test
	fun aRosterSubscriptionRequestReachesTheBuddyRequests() {
		val gina = xmpp.signIn("gina")
		xmpp.roster(xmpp.signIn("hank")).addRosterItem("gina@xmpp.test", "Gina")

		// The expected key pairs the receiving account's identifier with the requester's bare JID.
		// takeIf turns an empty list into null, so await keeps polling until a request arrives.
		assertEquals(listOf(XmppChatParticipantKey(gina.identifier, BareJid("hank", "xmpp.test"))),
				xmpp.await { BriaGraph.buddyRequests.getRequests().takeIf { it.isNotEmpty() } })
	}

	@Test
	fun aBuddyRequestPostsItsNotificationAndAnsweringCancelsIt() {
		xmpp.signIn("gina")
		xmpp.roster(xmpp.signIn("hank")).addRosterItem("gina@xmpp.test", "Gina")
		xmpp.await { title() == "New buddy request" }

		xmpp.roster(xmpp.signIn("ivan")).addRosterItem("gina@xmpp.test", "Gina")
		// A second requester replaces the singular title with a counted one; there is still one
		// notification.
		xmpp.await { title() == "2 new buddy requests" }

		BriaGraph.buddyRequests.declineAll(BriaGraph.accounts)
		xmpp.await { title() == null }
	}

	/**
	 * Returns the title of the first posted notification whose title mentions a buddy request, or
	 * null when there is none, so the last await sees the notification cancelled.
	 */
	private fun title() = shadowOf(BriaGraph.systemServices.notificationManager).allNotifications
			.map { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() }.firstOrNull { it?.contains("buddy request") == true }
}

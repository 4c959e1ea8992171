/*
 * Signs XMPP accounts in through the XmppAccounts rule and edits their rosters. It then opens the
 * contacts screen's buddies tab and picks a filter in the toolbar spinner. Rows are polled through
 * the rule's await until they match. IM is switched on just before launch and switched off after
 * each test.
 */
package com.lanvino.voip.ui.main.contacts

import android.support.v7.widget.AppCompatSpinner
import android.view.View
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.xmpp.XmppAccounts
import com.lanvino.voip.R
import com.rendator.sdk.pb.Xmpproster.SubscriptionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The buddies tab over the rosters of two XMPP accounts on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BuddiesTabTest : ContactListScreenTestBase() {
	@get:Rule
	val xmpp = XmppAccounts()

	@After
	fun imOff() {
		BriaGraph.settings[ESetting.FeatureImps] = false
	}

	private fun openBuddies(subFilter: Int) {
		// Set before launch so the screen is built with the buddies tab.
		BriaGraph.settings[ESetting.FeatureImps] = true
		launch()
		selectTab(R.string.tSwitchToBuddies)
		find<AppCompatSpinner>(R.id.screen_toolbar_left_spinner).setSelection(subFilter)
		idle()
	}

	/**
	 * The block idles, then yields the rows only when they equal expected and null otherwise, so
	 * await keeps retrying. The assertion then compares whatever await returned.
	 */
	private fun awaitRows(expected: List<String>) = assertEquals(expected, xmpp.await { idle(); rows().takeIf { it == expected } })

	@Test
	fun theBuddiesTabListsTheXmppRosterWithTheOnlineFilter() {
		val gina = xmpp.signIn("gina")
		val hank = xmpp.signIn("hank")
		xmpp.roster(gina).addRosterItem("hank@xmpp.test", "Hank")
		xmpp.roster(gina).addRosterItem("ivan@xmpp.test", "Ivan")
		// gina adding hank sends hank a subscription request. Waiting for the count to reach 1
		// makes sure the request has arrived before hank accepts it.
		xmpp.await { BriaGraph.buddyRequests.getNewRequestsCount() == 1 }
		xmpp.roster(hank).acceptSubscriptionRequest("gina@xmpp.test")
		openBuddies(0)
		// Both accounts' rosters appear. hank's newly accepted entry for gina has no name, so it
		// shows as its address.
		awaitRows(listOf("gina@xmpp.test", "Hank", "Ivan"))

		find<AppCompatSpinner>(R.id.screen_toolbar_left_spinner).setSelection(1)
		// Spinner position 1 keeps only Hank.
		awaitRows(listOf("Hank"))
	}

	@Test
	fun acceptAllAndDeclineAllReachTheOtherAccountsRoster() {
		xmpp.signIn("gina")
		val hank = xmpp.signIn("hank")
		val ivan = xmpp.signIn("ivan")
		xmpp.roster(hank).addRosterItem("gina@xmpp.test", "Gina")
		xmpp.await { BriaGraph.buddyRequests.getNewRequestsCount() == 1 }
		openBuddies(2)
		// Position 2 lists gina's pending request from hank.
		awaitRows(listOf("hank@xmpp.test"))

		find<View>(R.id.contacts_list_screen_accept_all).performClick()
		// Accepting all turns hank's single roster entry into a TO subscription, and the request
		// list empties.
		assertEquals(SubscriptionState.TO, xmpp.await { xmpp.roster(hank).rosterState.single().subscription.takeIf { it == SubscriptionState.TO } })
		awaitRows(emptyList())

		xmpp.roster(ivan).addRosterItem("gina@xmpp.test", "Gina")
		awaitRows(listOf("ivan@xmpp.test"))
		find<View>(R.id.contacts_list_screen_decline_all).performClick()
		// Declining all leaves ivan's single entry at NONE.
		assertEquals(SubscriptionState.NONE, xmpp.await { xmpp.roster(ivan).rosterState.single().subscription.takeIf { it == SubscriptionState.NONE } })
		awaitRows(emptyList())
	}
}

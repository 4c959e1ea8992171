/*
 * Publishes a vCard for hank on Registrar.XMPP, signs gina in with hank and ivan on her roster,
 * and opens the buddies tab. The call action then either lists hank's vCard numbers and calls the
 * chosen one through registered SIP accounts, or shows a toast for ivan, who has no numbers. With
 * push-to-talk on, only hank's row shows the PTT icon. Settings, SIP accounts and registrar users
 * are cleared after each test.
 */
package com.lanvino.voip.ui.main.contacts

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.xmpp.XmppAccounts
import com.lanvino.voip.R
import com.rendator.sdk.pb.Xmpproster.VCard
import com.rendator.sdk.standin.Registrar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** An XMPP buddy's vCard numbers: the buddies tab's call action and PTT icon, Hank publishing a vCard and Ivan none. */
@RunWith(RobolectricTestRunner::class)
class XmppBuddyNumbersTest : ContactListScreenTestBase() {
	@get:Rule
	val xmpp = XmppAccounts()

	@After
	fun settingsOff() {
		BriaGraph.settings[ESetting.FeatureImps] = false
		BriaGraph.settings[ESetting.FeaturePushToTalk] = false
		// Removes every SIP account the test added before clearing their registrar users.
		BriaGraph.accounts.getAccounts { it.type == EAccountType.Sip }.forEach { (BriaGraph.accounts as Accounts).removeAccount(it) }
		Registrar.SIP.clear()
	}

	private fun openBuddies() {
		// The vCard is set before anyone signs in or the list loads.
		Registrar.XMPP.setVCard("xmpp.test", "hank", VCard(listOf("bob", "5551"), "hank.soft"))
		val gina = xmpp.signIn("gina")
		xmpp.roster(gina).addRosterItem("hank@xmpp.test", "Hank")
		xmpp.roster(gina).addRosterItem("ivan@xmpp.test", "Ivan")
		BriaGraph.settings[ESetting.FeatureImps] = true
		launch()
		selectTab(R.string.tSwitchToBuddies)
		// Waits until both rows, Hank then Ivan, are shown.
		assertEquals(listOf("Hank", "Ivan"), xmpp.await { idle(); rows().takeIf { it.size == 2 } })
	}

	private fun call(position: Int) {
		row(position).itemView.performLongClick()
		// The call item comes from a fresh inflation of buddy_list_operations and is handed to the
		// screen directly.
		screen.onMenuItemClick(popupItem(R.menu.buddy_list_operations, R.id.contact_option_call))
		idle()
	}

	private fun sipAccount(user: String) {
		Registrar.SIP.addUser("calls.test", user, "pw")
		val account = (BriaGraph.accounts as Accounts).addAccount(EAccountType.Sip, mapOf(EAccountSetting.UserName to user,
				EAccountSetting.Domain to "calls.test", EAccountSetting.Password to "pw", EAccountSetting.AccountName to user))
		// Waits for registration through the rule's await.
		xmpp.await { account.state == ERegistrationState.Registered }
	}

	@Test
	fun callingABuddyListsItsVCardNumbersAndPickingOneCallsIt() {
		sipAccount("alice")
		sipAccount("bob")
		openBuddies()
		call(0)
		val numbers = find<RecyclerView>(R.id.simple_list)
		// The picker lists the vCard's numbers in the order they were published.
		assertEquals(listOf("bob", "5551", "hank.soft"), (0 until numbers.childCount).map { numbers.getChildAt(it).findViewById<TextView>(android.R.id.text2).text.toString() })

		// Picking bob dials the local SIP account bob, so the call rings in this phone controller.
		numbers.getChildAt(0).performClick()
		val phone = BriaGraph.phoneCtrl
		val ringing = xmpp.await { phone.callsApi.getIncomingCall() }
		assertEquals("bob@calls.test", ringing.accountId)
		// The outgoing leg carries the buddy's name, Hank, as its remote display name.
		assertEquals("Hank", phone.callsApi.getCalls().single { !it.isIncoming }.remoteDisplayName)
		phone.hangUp(ringing.callId)
		idle()
		// After the hang-up the picker is gone.
		assertNull(activity.findViewById(R.id.simple_list))
	}

	@Test
	fun callingABuddyWithoutNumbersShowsTheToastAndStaysOnTheList() {
		openBuddies()
		call(1)
		// Ivan has no vCard, so a toast shows instead of the picker.
		assertEquals(activity.getString(R.string.tBuddyHasNoNumbers), ShadowToast.getTextOfLatestToast())
		assertNull(activity.findViewById(R.id.simple_list))
		assertEquals(listOf("Hank", "Ivan"), rows())
	}

	@Test
	fun withPushToTalkOnOnlyTheBuddyWithAVCardNumberHasThePttIcon() {
		BriaGraph.settings[ESetting.FeaturePushToTalk] = true
		openBuddies()
		// Row 0 is Hank, who has vCard numbers; row 1 is Ivan, who has none.
		assertEquals(listOf(View.VISIBLE, View.GONE), listOf(row(0).ptt.visibility, row(1).ptt.visibility))
	}
}

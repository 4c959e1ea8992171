/*
 * Drives the call log end to end under Robolectric. A created ControllersService and Registrar.SIP
 * let local accounts register and place or receive calls through the phone controller. The call
 * log API is read to see what got logged, and MainActivity's call log tab is laid out so its rows
 * can be read. Tests register accounts and log calls before touching the lazy activity, and they
 * poll with waitUntil because registration, ringing and logging finish asynchronously. tearDown
 * destroys the service and empties the registrar after every test.
 */
package com.lanvino.voip.ui.main.calllog

import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.ControllersService
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogAdapter
import com.rendator.sdk.SipCallApi
import com.rendator.sdk.standin.Registrar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallLogProgramTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own created service, which
     * tearDown destroys.
     */
    private val service = Robolectric.buildService(ControllersService::class.java).create()
    /**
     * Read from BriaGraph on every use rather than held in a field.
     */
    private val phone get() = BriaGraph.phoneCtrl
    private val api get() = BriaGraph.callLogApi

    @After
    fun tearDown() {
        service.destroy()
        Registrar.SIP.clear()
    }

    /**
     * Runs queued main-looper work before each check, then sleeps 20 ms. After 250 failed checks,
     * roughly five seconds plus looper time, it fails and names what it waited for.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(250) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    private fun account(user: String): Account {
        // The user is added to the registrar first so the account's credentials match. The wait
        // below blocks until the account reaches Registered.
        Registrar.SIP.addUser("calls.test", user, "pw")
        val account = (BriaGraph.accounts as Accounts).addAccount(EAccountType.Sip, mapOf(EAccountSetting.UserName to user,
            EAccountSetting.Domain to "calls.test", EAccountSetting.Password to "pw", EAccountSetting.AccountName to user))
        waitUntil("$user registered") { account.state == ERegistrationState.Registered }
        return account
    }

    /**
     * Takes only the first emission of getAll and keeps the entries whose number matches.
     */
    private fun logged(number: String): List<CallLogEntity> = api.getAll().blockingFirst().filter { it.number == number }

    /** An outside caller rings [user] and gives up. */
    private fun missedCall(from: String, user: String) {
        // Counting first lets one number call more than once: the second call from erin waits for
        // two entries, not one.
        val before = logged(from).size
        // The caller's display name is the capitalized number, so carol shows as Carol in the
        // list.
        val caller = SipCallApi.CallFromOutside("$from@elsewhere.test", from.capitalize(), "$user@calls.test")
        waitUntil("the call from $from rings") { phone.callsApi.getIncomingCall() != null }
        // The caller hangs up while the call still rings; the tests below expect that to be logged
        // as MISSED.
        caller.End()
        waitUntil("the call from $from is logged") { logged(from).size == before + 1 }
    }

    /**
     * Lazy, so MainActivity is built only when a test first reads a view, after its accounts and
     * calls exist.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /** The list of the screen on top. */
    private fun shownList() = activity.findViewById<ViewGroup>(R.id.abstract_activity_screen_container)
        .let { it.getChildAt(it.childCount - 1) }.findViewById<RecyclerView>(R.id.calllog_list_recycler)

    private fun callLogTab(): RecyclerView {
        // Picks the tab by its label text; first throws if no tab has that label.
        val tabs = activity.findViewById<TabLayout>(R.id.main_tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == activity.getString(R.string.tab_call_log) }.select()
        return shownList()
    }

    private fun RecyclerView.rows(): List<View> {
        // Measures and lays out at a fixed 1080 by 4000 so the RecyclerView binds its children.
        // Only rows that fit in that height are returned.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Null when the row has no TextView with that id.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * Reads each icon's content description, such as MISSED, in child order.
     */
    private fun View.callTypes() = findViewById<CallTypeView>(R.id.calllog_list_item_group_call_type_icons)
        .let { icons -> (0 until icons.childCount).map { icons.getChildAt(it).contentDescription.toString() } }

    @Test
    fun answeredCallBetweenLocalAccountsAndUnansweredIncomingCallAppearInTheListWithTheirTypes() {
        account("alice")
        account("bob")
        // Both accounts live in this one phone controller, so the call rings locally.
        assertTrue(phone.call("bob", "alice", "Bob", CallData.ECallType.Generic))
        waitUntil("bob's phone rings") { phone.callsApi.getIncomingCall() != null }
        phone.callsApi.answer()
        // Two ACTIVE calls means both the outgoing and the incoming leg are connected.
        waitUntil("the call connects") { phone.callsApi.getCalls().count { it.state == CallInfo.ECallState.ACTIVE } == 2 }
        // Hangs up the outgoing leg. The wait below then needs entries under bob, alice and carol.
        phone.hangUp(phone.callsApi.getCalls().first { !it.isIncoming }.callId)
        missedCall("carol", "bob")
        waitUntil("three calls logged") { logged("bob").isNotEmpty() && logged("alice").isNotEmpty() && logged("carol").isNotEmpty() }

        val list = callLogTab()
        // Rows are keyed by display name: the outgoing leg shows Bob, the incoming leg alice, and
        // the outside caller Carol.
        waitUntil("the list shows them") { list.rows().mapNotNull { it.text(R.id.calllog_list_item_group_display_name) }.containsAll(listOf("Bob", "alice", "Carol")) }
        val rows = list.rows().associateBy { it.text(R.id.calllog_list_item_group_display_name) }
        assertEquals(listOf("OUTGOING"), rows.getValue("Bob").callTypes())
        assertEquals(listOf("INCOMING"), rows.getValue("alice").callTypes())
        assertEquals(listOf("MISSED"), rows.getValue("Carol").callTypes())
        // The incoming leg's row names the account that received it.
        assertEquals("bob@calls.test", rows.getValue("alice").text(R.id.calllog_list_item_content_call_account))
    }

    @Test
    fun aGroupOpensTheDetailsOfItsNumbersCalls() {
        account("dave")
        missedCall("erin", "dave")
        missedCall("erin", "dave")
        val list = callLogTab()
        waitUntil("erin's group") { list.rows().any { it.text(R.id.calllog_list_item_group_display_name) == "Erin" } }
        val group = list.rows().first { it.text(R.id.calllog_list_item_group_display_name) == "Erin" }
        // Two back-to-back misses from erin form one group with two MISSED icons.
        assertEquals(listOf("MISSED", "MISSED"), group.callTypes())

        // Opening the details pushes a new screen, so shownList now finds the details list on top.
        group.findViewById<View>(R.id.calllog_list_item_group_card).performClick()
        ShadowLooper.idleMainLooper()
        val details = shownList()
        waitUntil("the details") { details.rows().size == 2 }
        val erinIds = logged("erin").map { it.id }
        assertEquals("Erin", details.rows()[0].text(R.id.calllog_list_item_group_display_name))
        // The details hold exactly the last two erin entries in getAll order, the two just logged.
        assertEquals(erinIds.takeLast(2), (details.adapter as CallLogAdapter).items.map { it.id })
    }

    @Test
    fun missedCallsCountUntilMarkedReadAndAnEntryCanBeDeleted() {
        account("frank")
        missedCall("grace", "frank")
        // Waits until grace is among the unread missed calls and the count stream agrees with the
        // size of that list.
        waitUntil("grace's missed call counted") {
            val unread = api.getUnreadMissedCalls().blockingFirst()
            unread.any { it.number == "grace" } && api.getCountOfUnreadMissedCalls().blockingFirst() == unread.size
        }
        val missed = logged("grace").single()
        assertEquals(CallType.MISSED, missed.callType)

        api.markAllRead().blockingGet()
        // filter skips stale counts. timeout makes blockingFirst throw if 0 has not arrived within
        // five seconds.
        assertEquals(0, api.getCountOfUnreadMissedCalls().filter { it == 0 }.timeout(5, TimeUnit.SECONDS).blockingFirst())
        assertEquals(false, logged("grace").single().unread)

        api.delete(missed, true).blockingGet()
        waitUntil("grace's call deleted") { logged("grace").isEmpty() }
    }
}

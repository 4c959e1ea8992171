/*
 * Checks that the call log tab shows the calls of a local server's enterprise call log, and that
 * the unread missed-call count drops to zero after marking all read. callLogTab builds
 * MainActivity, selects the tab titled with the call log string and returns the list on the newest
 * screen. rows lays the list out at a fixed size so its children exist, then keys them by display
 * name. waitUntil runs the main looper up to 250 times, 20 ms apart, and then fails naming what it
 * waited for.
 */
package com.lanvino.voip.ui.main.calllog

import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.standin.XsiServer
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

/** The call log tab over the BroadWorks enterprise call log of the Xsi stand-in. */
@RunWith(RobolectricTestRunner::class)
class BwCallLogTest {

    private val xsi = XsiServer.start()
    /**
     * Read from the graph on each use rather than kept.
     */
    private val api get() = BriaGraph.callLogApi

    @After
    fun tearDown() {
        xsi.stop()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(250) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    private fun callLogTab(): RecyclerView {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.main_tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == activity.getString(R.string.tab_call_log) }.select()
        // The last child of the screen container is taken to be the screen just shown by selecting
        // the tab.
        return activity.findViewById<ViewGroup>(R.id.abstract_activity_screen_container)
            .let { it.getChildAt(it.childCount - 1) }.findViewById(R.id.calllog_list_recycler)
    }

    private fun RecyclerView.rows(): Map<String?, View> {
        // RecyclerView creates row views only during layout, so it is measured and laid out at
        // 1080 by 4000 px, tall enough for the three rows here.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.calllog_list_item_group_display_name)?.text?.toString() }
    }

    /**
     * Gives one content description per icon, such as OUTGOING, INCOMING or MISSED.
     */
    private fun View.callTypes() = findViewById<CallTypeView>(R.id.calllog_list_item_group_call_type_icons)
        .let { icons -> (0 until icons.childCount).map { icons.getChildAt(it).contentDescription.toString() } }

    @Test
    fun withTheEnterpriseCallLogOnTheTabShowsTheServersCallsAndCountsItsMissedCallsUntilRead() {
        (BriaGraph.accounts as Accounts).addAccount(EAccountType.Sip, mapOf(EAccountSetting.UserName to "ann",
            EAccountSetting.Domain to "bw.test", EAccountSetting.Password to "pw", EAccountSetting.AccountName to "ann"))
        xsi.addUser("ann@bw.test", "pw")
        val now = System.currentTimeMillis()
        xsi.addCallLog("ann@bw.test", "placed", "Bob Jones", "4002", now - 7_200_000)
        // With an empty name, the row's display name view shows the number, hence the key 4003
        // below.
        xsi.addCallLog("ann@bw.test", "received", "", "4003", now - 3_600_000)
        xsi.addCallLog("ann@bw.test", "missed", "Cy White", "4004", now - 60_000)
        val list = callLogTab()

        // The list is built before these settings turn the server's call log on, so it must update
        // in place.
        BriaGraph.settings[ESetting.BroadWorksXsiUrl] = xsi.url()
        BriaGraph.settings[ESetting.BroadWorksEnabled] = true
        BriaGraph.settings[ESetting.BroadWorksEnterpriseCallLog] = true
        waitUntil("the server's calls") { list.rows().keys == setOf("Bob Jones", "4003", "Cy White") }
        val rows = list.rows()
        assertEquals(listOf("OUTGOING"), rows.getValue("Bob Jones").callTypes())
        assertEquals(listOf("INCOMING"), rows.getValue("4003").callTypes())
        assertEquals(listOf("MISSED"), rows.getValue("Cy White").callTypes())

        // filter waits for the expected count, and timeout fails after 5 s instead of blocking
        // forever.
        assertEquals(1, api.getCountOfUnreadMissedCalls().filter { it == 1 }.timeout(5, TimeUnit.SECONDS).blockingFirst())
        api.markAllRead().blockingGet()
        assertEquals(0, api.getCountOfUnreadMissedCalls().filter { it == 0 }.timeout(5, TimeUnit.SECONDS).blockingFirst())
    }
}

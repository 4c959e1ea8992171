/*
 * Checks call log grouping without a running service. The list presenter folds each run of
 * consecutive calls from one number at one domain into a group, newest group first. The details
 * presenter, started with a group's lastId, lists that run's calls.
 */
package com.lanvino.voip.ui.main.calllog

import android.os.Bundle

import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.calllog.db.call

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallLogGroupingTest {

    /**
     * Ids copy the dates 1 to 5. Call 4 cannot join calls 2 and 1 because b's call 3 lies between
     * them, and call 5 differs by domain, so four groups result: 5, 4, 3 and 1.
     */
    private val calls = listOf(call("a", 1), call("a", 2, CallType.MISSED), call("b", 3), call("a", 4, CallType.OUTGOING),
        call("a", 5, domain = "other")).onEach { it.id = it.date }

    @Test
    fun theListGroupsRunsOfOneNumberAtOneDomainNewestFirstAndItsDetailsShowTheRun() {
        val groups = CallLogListPresenter().buildGroupedListFromCallLogEntities(calls).map { it as CallLogGroupItem }
        assertEquals(listOf(5L, 4L, 3L, 1L), groups.map { it.id })
        assertEquals(listOf(CallType.INCOMING, CallType.MISSED), groups.last().callTypes)
        assertEquals(2L, groups.last().lastId)

        val details = CallLogDetailsPresenter()
        details.onScreenStart(Bundle().apply { putLong(CallLogDetailsPresenter.KEY_CALL_LOG_DETAILS_GROUP_ID, groups.last().lastId) })
        assertEquals(listOf(1L, 2L), details.buildGroupedListFromCallLogEntities(calls).map { it.id })
    }
}

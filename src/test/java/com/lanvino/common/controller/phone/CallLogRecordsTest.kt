/*
 * Checks callLogType. An outgoing call is OUTGOING whether or not it connected, and an incoming
 * call is INCOMING if it connected or was declined with 603. An unconnected incoming call ending
 * with 487 is MISSED.
 */
package com.lanvino.common.controller.phone

import com.lanvino.common.controller.calllog.db.CallType

import org.junit.Assert.assertEquals
import org.junit.Test

class CallLogRecordsTest {

    @Test
    fun theTypeOfAFinishedCallFollowsItsDirectionAnswerAndEnd() {
        assertEquals(CallType.OUTGOING, callLogType(incoming = false, connected = true, endStatusCode = 200))
        assertEquals(CallType.OUTGOING, callLogType(incoming = false, connected = false, endStatusCode = 603))
        assertEquals(CallType.INCOMING, callLogType(incoming = true, connected = true, endStatusCode = 200))
        // declined here: the user saw it, so it is not missed
        assertEquals(CallType.INCOMING, callLogType(incoming = true, connected = false, endStatusCode = 603))
        assertEquals(CallType.MISSED, callLogType(incoming = true, connected = false, endStatusCode = 487))
    }
}

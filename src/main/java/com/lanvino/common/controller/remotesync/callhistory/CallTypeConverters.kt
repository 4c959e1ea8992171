/*
 * Converts between the app's CallType enum and the integer codes of an SDK in both directions, and
 * derives a utilization state value from conference types. The two mappings are not exact
 * inverses: VOICE_MAIL is sent as 1, which reads back as OUTGOING.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.util.CrashInDebug

fun toSdkCallType(type: CallType): Int {
    return when (type) {
        CallType.INCOMING -> 2
        CallType.OUTGOING -> 1
        CallType.MISSED -> 3
        CallType.FORWARDED -> 4
        CallType.COMPLETED_ELSEWHERE -> 5
        CallType.BLOCKED -> 6
        CallType.VOICE_MAIL -> 1 // Reported with the outgoing type
        CallType.CONFERENCE -> 10
        CallType.CONFERENCE_HOSTED -> 11
    }
}

fun fromSdkCallType(index: Int): CallType {
    return when (index) {
        2 -> CallType.INCOMING
        1 -> CallType.OUTGOING
        3 -> CallType.MISSED
        4 -> CallType.FORWARDED
        5 -> CallType.COMPLETED_ELSEWHERE
        6 -> CallType.BLOCKED
        10 -> CallType.CONFERENCE
        11 -> CallType.CONFERENCE_HOSTED
        else -> {
            CrashInDebug.with(TAG, "Unknown sdk call type index $index")
            CallType.INCOMING
        }
    }
}

fun utilizationStateFromCallType(type: CallType): Int {
    return when (type) {
        CallType.CONFERENCE -> 16
        CallType.CONFERENCE_HOSTED -> 8
        else -> 0
    }
}

private val TAG = "MapFunctions"

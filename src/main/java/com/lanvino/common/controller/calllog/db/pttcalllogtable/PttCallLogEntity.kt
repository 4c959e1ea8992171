package com.lanvino.common.controller.calllog.db.pttcalllogtable

enum class PttCallType {
    MISSED,
    OUTGOING,
    INCOMING
}

enum class PttSessionType {
    ONE_TO_MANY,
    ONE_TO_ONE
}

/** One push-to-talk session: on a channel (ONE_TO_MANY) or with one user. */
data class PttCallLogEntity(
    var id: Long = 0,
    val sessionNo: String,
    val type: PttSessionType,
    val callType: PttCallType,
    val channelName: String,
    val userName: String,
    val date: Long = System.currentTimeMillis()
) {
    /** The other side: the channel, or the user of a one-to-one session. */
    val remoteId: String
        get() = if (type == PttSessionType.ONE_TO_MANY) channelName else userName
}

package com.lanvino.common.controller.calllog.db.pttcalllogtable

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

enum class PttCallType {
    MISSED,
    OUTGOING,
    INCOMING
}

enum class PttSessionType {
    ONE_TO_MANY,
    ONE_TO_ONE
}

/** One push-to-talk session: on a channel (ONE_TO_MANY) or with one user. [sessionNo] is the owner (provisioning user). */
@Entity(tableName = "pttcalllog")
data class PttCallLogEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    val sessionNo: String,
    val type: PttSessionType,
    val callType: PttCallType,
    val channelName: String,
    val userName: String,
    val date: Long = System.currentTimeMillis(),
    var seen: Boolean = false
) {
    /** The other side: the channel, or the user of a one-to-one session. */
    val remoteId: String
        get() = if (type == PttSessionType.ONE_TO_MANY) channelName else userName
}

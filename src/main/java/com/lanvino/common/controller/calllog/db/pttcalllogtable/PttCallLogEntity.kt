package com.lanvino.common.controller.calllog.db.pttcalllogtable

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * One push-to-talk session. [sessionNo] is the owner (the provisioning user); [remoteId] is the channel or the remote
 * user, by which the details screen groups the entries.
 */
@Entity(tableName = "pttcalllog")
data class PttCallLogEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    val sessionNo: String,
    val type: PttSessionType,
    val callType: PttCallType,
    val channelName: String,
    val userName: String,
    val remoteId: String = channelName,
    val date: Long = System.currentTimeMillis(),
    var seen: Boolean = false
)

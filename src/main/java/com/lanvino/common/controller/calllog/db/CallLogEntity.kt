package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * One finished call. [provisioningUser] is the owner that the [CallLogDao] queries filter on;
 * [serverId] 0 means the call is not synced yet.
 */
@Entity(tableName = "calllog")
data class CallLogEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    val date: Long,
    var durationSeconds: Int,
    var callType: CallType,
    val number: String,
    val remoteName: String,
    val accountUsername: String,
    val accountDomain: String,
    val accountNetwork: Int,
    val remoteDomain: String,
    val remoteDevice: String,
    val isConference: Boolean,
    var unread: Boolean,
    val forwardedTo: String,
    val provisioningUser: String,
    val uniqueId: String,
    var serverId: Long,
    var syncRevision: Long,
    val deviceName: String,
    var recordFileName: String = ""
) {
    /** The identifier (user@domain, the domain without its port) of the account of the call. */
    fun getAccountId(): String = accountUsername + "@" + accountDomain.substringBeforeLast(':')
}

package com.lanvino.common.controller.phone

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.sdkwrapper.CallData

import java.util.UUID

/** SIP status with which the callee declines a call. */
private const val DECLINED = 603

/**
 * The call log type of a finished call: outgoing, or for an incoming call answered (INCOMING), declined here
 * (INCOMING: the user saw it) or left ringing until the caller gave up (MISSED).
 */
fun callLogType(incoming: Boolean, connected: Boolean, endStatusCode: Int): CallType = when {
    !incoming -> CallType.OUTGOING
    connected || endStatusCode == DECLINED -> CallType.INCOMING
    else -> CallType.MISSED
}

/** The call log row of a call that ended at [endTime] with [endStatusCode], for [owner]; a missed call is unread. */
fun CallData.toCallLogEntity(remoteName: String, endStatusCode: Int, endTime: Long, owner: String): CallLogEntity {
    val type = callLogType(isIncoming, connectTime != 0L, endStatusCode)
    return CallLogEntity(
        date = startTime,
        durationSeconds = if (connectTime == 0L) 0 else ((endTime - connectTime) / 1000).toInt(),
        callType = type,
        number = remoteUser,
        remoteName = remoteName,
        accountUsername = account.getStr(EAccountSetting.UserName),
        accountDomain = account.getStr(EAccountSetting.Domain),
        accountNetwork = account.id,
        remoteDomain = remoteDomain,
        remoteDevice = "",
        isConference = false,
        unread = type == CallType.MISSED,
        forwardedTo = "",
        provisioningUser = owner,
        uniqueId = UUID.randomUUID().toString(),
        serverId = 0,
        syncRevision = 0,
        deviceName = ""
    )
}

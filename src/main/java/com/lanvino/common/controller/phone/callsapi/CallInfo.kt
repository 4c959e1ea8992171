package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.sdkwrapper.CallData

/** A call as the listeners of [CallsApi] see it. */
class CallInfo(val callData: CallData, var remoteDisplayName: String) {

    enum class ECallState {
        CALLING,
        RINGING,
        INCOMING,
        ACTIVE,
        ENDED
    }

    var state = if (callData.isIncoming) ECallState.INCOMING else ECallState.CALLING

    val callId: Int
        get() = callData.sdkCall.Handle()

    val isIncoming: Boolean
        get() = callData.isIncoming

    /** The SDK stand-in asks for no auto-answer. */
    val isAutoAnswer: Boolean
        get() = false

    val remoteUser: String
        get() = callData.remoteUser

    /** The number to look the caller up by among the contacts. */
    val searchData: String
        get() = callData.remoteUser

    /** The identifier (user@domain) of the account the call belongs to. */
    val accountId: String
        get() = callData.account.identifier
}

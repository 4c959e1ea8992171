package com.lanvino.common.sdkwrapper

import com.lanvino.common.controller.accounts.core.Account
import com.rendator.sdk.SipCall

/** One SDK call as the app keeps it, from its first state to its end, with the account it belongs to. */
class CallData(val sdkCall: SipCall, val account: Account, val callType: ECallType) {

    enum class ECallType {
        Generic
    }

    val startTime = System.currentTimeMillis()

    /** When the call connected; 0 while it has not. */
    var connectTime = 0L

    val isIncoming: Boolean
        get() = sdkCall.IsIncoming()

    /** The user part of the other end's address. */
    val remoteUser: String
        get() = sdkCall.GetRemoteAddress().substringBefore('@')

    val remoteDomain: String
        get() = sdkCall.GetRemoteAddress().substringAfter('@', "")
}

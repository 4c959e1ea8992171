/*
 * Callback contract for call events: a boolean-returning check on rejecting an incoming call, a
 * state change identified by an int, and transfer status. It also holds the call-state and
 * media-status enums.
 */
package com.lanvino.common.observers;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.sdkwrapper.CallData;

public interface ICallStateObserver {
    enum ECallStates {
        STATE_NULL,
        STATE_CALLING,
        STATE_INCOMING,
        STATE_EARLY,
        STATE_CONNECTING,
        STATE_CONFIRMED,
        STATE_DISCONNECTED,
        STATE_ATTEMPT_OUTCALL,
        STATE_ON_HOLD
    }

    enum EMediaStatus {
        NONE,
        ACTIVE,
        INACTIVE,
        INACTIVE_HOLD,
        ACTIVE_HOLD
    }

    boolean handleIncomingCallRejection(Account acct, boolean isEras, boolean isMulti, CallData call);

    void onCallStateChange(int call);

    void onTransferStatus(int uiResult, int callId);

}

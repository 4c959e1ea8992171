package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.phone.callsapi.CallsApi;

/** The phone controller as the call notifications use it. */
public interface IPhoneCtrlEvents {

    CallsApi getCallsApi();

    int getCallCount();

    /** The user declined the incoming call with this id. */
    void incomingVoipCallDeclined(int callId);
}

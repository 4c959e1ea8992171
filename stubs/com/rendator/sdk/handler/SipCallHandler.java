// Stand-in for the vendor SDK's SIP call callbacks.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipCall;
import com.rendator.sdk.pb.Sipcall;

public abstract class SipCallHandler {
    /** Every state of every call of the API, an incoming call first showing as Incoming. */
    public abstract void onCallStateChanged(SipCall call, Sipcall.SipCallEvents.CallStateChangedEvent event);
}

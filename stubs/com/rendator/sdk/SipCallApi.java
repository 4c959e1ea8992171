// Stand-in for the vendor SDK's call API of a phone: places calls from its registered accounts and gets the calls to them.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipCallHandler;
import com.rendator.sdk.pb.Sipcall.CallState;
import com.rendator.sdk.standin.Registrar;

public class SipCallApi {

    final SipPhone phone;
    final SipCallHandler handler;

    /** Calls to the accounts registered from this phone come to the handler from now on. */
    public SipCallApi(SipPhone phone, SipCallHandler handler) {
        this.phone = phone;
        this.handler = handler;
        phone.callApi = this;
    }

    /**
     * Calls {@code to} (user@domain) from the registered account {@code from}; the callee rings when its account is
     * registered, else the call ends with 480.
     */
    public SipCall Dial(String from, String fromDisplayName, String to) {
        SipCall call = new SipCall(this, false, from, to, "");
        call.report(CallState.Calling, 0, "");
        Object contact = Registrar.SIP.contact(to);
        SipCallApi callee = contact instanceof SipPhone ? ((SipPhone) contact).callApi : null;
        if (callee == null) {
            call.end(480, "Temporarily Unavailable");
        } else {
            call.ring(new SipCall(callee, true, to, from, fromDisplayName));
        }
        return call;
    }

    /**
     * Stand-in only: a party outside the app calls {@code to}. Returns the caller's end, whose End() cancels the
     * call; it is null when {@code to} is not registered.
     */
    public static SipCall CallFromOutside(String from, String displayName, String to) {
        Object contact = Registrar.SIP.contact(to);
        SipCallApi callee = contact instanceof SipPhone ? ((SipPhone) contact).callApi : null;
        if (callee == null) {
            return null;
        }
        SipCall caller = new SipCall(null, false, from, to, "");
        caller.ring(new SipCall(callee, true, to, from, displayName));
        return caller;
    }
}

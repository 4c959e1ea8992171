// Stand-in for the vendor SDK's SIP call: one end of a call; each state goes to its API's handler on its phone's callback thread.
package com.rendator.sdk;

import com.rendator.sdk.pb.Sipcall.CallState;
import com.rendator.sdk.pb.Sipcall.SipCallEvents.CallStateChangedEvent;

import java.util.concurrent.atomic.AtomicInteger;

public class SipCall {

    private static final Object LOCK = new Object();
    private static final AtomicInteger nextHandle = new AtomicInteger(1);

    private final int handle = nextHandle.getAndIncrement();
    private final SipCallApi api;
    private final boolean incoming;
    private final String localAddress;
    private final String remoteAddress;
    private final String remoteDisplayName;
    private SipCall peer;
    private CallState state;

    /** {@code api} null: the end of a party outside the app, which reports to nobody. */
    SipCall(SipCallApi api, boolean incoming, String localAddress, String remoteAddress, String remoteDisplayName) {
        this.api = api;
        this.incoming = incoming;
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
        this.remoteDisplayName = remoteDisplayName;
    }

    public int Handle() { return handle; }
    public boolean IsIncoming() { return incoming; }
    public String GetLocalAddress() { return localAddress; }
    /** user@domain of the other end. */
    public String GetRemoteAddress() { return remoteAddress; }
    public String GetRemoteDisplayName() { return remoteDisplayName; }

    /** Answers a ringing incoming call: both ends connect. */
    public void Answer() {
        synchronized (LOCK) {
            if (incoming && state == CallState.Incoming) {
                report(CallState.Connected, 200, "OK");
                peer.report(CallState.Connected, 200, "OK");
            }
        }
    }

    /** Declines a ringing incoming call with 603. */
    public void Reject() {
        synchronized (LOCK) {
            if (incoming && state == CallState.Incoming) {
                endBoth(603, "Decline");
            }
        }
    }

    /** Hangs up: a connected call ends with 200, an unanswered one is cancelled (487) or, when incoming, declined. */
    public void End() {
        synchronized (LOCK) {
            if (state == CallState.Connected) {
                endBoth(200, "OK");
            } else if (incoming) {
                Reject();
            } else if (state != CallState.Ended) {
                endBoth(487, "Request Terminated");
            }
        }
    }

    void ring(SipCall callee) {
        synchronized (LOCK) {
            peer = callee;
            callee.peer = this;
            callee.report(CallState.Incoming, 0, "");
            report(CallState.Ringing, 180, "Ringing");
        }
    }

    void end(int code, String text) {
        synchronized (LOCK) {
            report(CallState.Ended, code, text);
        }
    }

    private void endBoth(int code, String text) {
        report(CallState.Ended, code, text);
        if (peer != null) {
            peer.report(CallState.Ended, code, text);
        }
    }

    void report(CallState newState, int code, String text) {
        state = newState;
        if (api != null) {
            CallStateChangedEvent event = new CallStateChangedEvent(newState, code, text);
            api.phone.post(() -> api.handler.onCallStateChanged(this, event));
        }
    }
}

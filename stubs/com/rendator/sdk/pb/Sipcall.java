// Stand-in for the vendor SDK's SIP call messages: the call states and the state event.
package com.rendator.sdk.pb;

public final class Sipcall {

    /** Outgoing: Calling, Ringing, Connected, Ended. Incoming: Incoming, Connected, Ended. */
    public enum CallState { Calling, Ringing, Incoming, Connected, Ended }

    public static final class SipCallEvents {

        public static final class CallStateChangedEvent {
            private final CallState callState;
            private final int signalingStatusCode;
            private final String signalingResponseText;

            public CallStateChangedEvent(CallState callState, int signalingStatusCode, String signalingResponseText) {
                this.callState = callState;
                this.signalingStatusCode = signalingStatusCode;
                this.signalingResponseText = signalingResponseText;
            }

            public CallState getCallState() { return callState; }
            public int getSignalingStatusCode() { return signalingStatusCode; }
            public String getSignalingResponseText() { return signalingResponseText; }

            @Override
            public String toString() {
                return callState + " " + signalingStatusCode + " " + signalingResponseText;
            }
        }
    }
}

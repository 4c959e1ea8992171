// Stands in for the vendor SDK's push-to-talk messages (pb.PushToTalk): service settings, identities, events, error codes.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class PushToTalk {
    /** start() on a service that is not started (or already shut down). */
    public static final int PttSessionError_ServiceNotStarted = 1;
    /** No started service in the unicast IP ranges and port has the 1:1 recipient's user name. */
    public static final int PttSessionError_RecipientNotFound = 2;
    /** The 1:1 recipient rejected the call or did not answer in time. */
    public static final int PttSessionError_NotConnected = 3;

    private PushToTalk() {}

    /** Wraps the nano identity that {@link #getNano()} returns. */
    public static class PttIdentity {
        private final com.rendator.sdk.pb.nano.PushToTalk.PttIdentity nano;

        public PttIdentity() { this(new com.rendator.sdk.pb.nano.PushToTalk.PttIdentity()); }

        public PttIdentity(com.rendator.sdk.pb.nano.PushToTalk.PttIdentity nano) { this.nano = nano; }

        public int getIdentityType() { return nano.identityType; }
        public void setIdentityType(int v) { nano.identityType = v; }
        public String getUserName() { return nano.userName; }
        public void setUserName(String v) { nano.userName = v; }
        public String getDisplayName() { return nano.displayName; }
        public void setDisplayName(String v) { nano.displayName = v; }
        public com.rendator.sdk.pb.nano.PushToTalk.PttIdentity getNano() { return nano; }
    }

    public static class PushToTalkIpAddressRange {
        private String ipAddrStart = "";
        private String ipAddrEnd = "";

        public String getIpAddrStart() { return ipAddrStart; }
        public void setIpAddrStart(String v) { ipAddrStart = v; }
        public String getIpAddrEnd() { return ipAddrEnd; }
        public void setIpAddrEnd(String v) { ipAddrEnd = v; }
    }

    public static class PushToTalkServiceSettings {
        private int unicastPort;
        private final List<PushToTalkIpAddressRange> unicastIpRanges = new ArrayList<>();
        private PttIdentity senderIdentity = new PttIdentity();

        public int getUnicastPort() { return unicastPort; }
        public void setUnicastPort(int v) { unicastPort = v; }
        public List<PushToTalkIpAddressRange> getUnicastIpRangesList() { return unicastIpRanges; }
        public void addUnicastIpRanges(PushToTalkIpAddressRange v) { unicastIpRanges.add(v); }
        public PttIdentity getSenderIdentity() { return senderIdentity; }
        public void setSenderIdentity(PttIdentity v) { senderIdentity = v; }
    }

    public static final class PushToTalkEvents {
        private PushToTalkEvents() {}

        /** States: 0 Idle, 1 Initiated, 2 Active, 3 Talking, 4 Ending. */
        public static class PttSessionStateChangedEvent {
            private final int previousState, currentState, connectedCalls, totalCalls;
            private final String channelId;

            public PttSessionStateChangedEvent(int previousState, int currentState, int connectedCalls, int totalCalls, String channelId) {
                this.previousState = previousState;
                this.currentState = currentState;
                this.connectedCalls = connectedCalls;
                this.totalCalls = totalCalls;
                this.channelId = channelId;
            }

            public int getPreviousState() { return previousState; }
            public int getCurrentState() { return currentState; }
            public int getConnectedCalls() { return connectedCalls; }
            public int getTotalCalls() { return totalCalls; }
            public String getChannelId() { return channelId; }
        }

        public static class PttSessionErrorEvent {
            private final int errorCode;

            public PttSessionErrorEvent(int errorCode) { this.errorCode = errorCode; }

            public int getErrorCode() { return errorCode; }
        }

        /** Wraps the nano event that {@link #getNano()} returns; channelId is empty for a 1:1 call. */
        public static class PttIncomingCallEvent {
            private final com.rendator.sdk.pb.nano.PushToTalk.PushToTalkEvents.PttIncomingCallEvent nano;

            public PttIncomingCallEvent(com.rendator.sdk.pb.nano.PushToTalk.PushToTalkEvents.PttIncomingCallEvent nano) { this.nano = nano; }

            public String getChannelId() { return nano.channelId; }
            public PttIdentity getCallerIdentity() { return new PttIdentity(nano.callerIdentity); }
            public int getCurrentState() { return nano.currentState; }
            public com.rendator.sdk.pb.nano.PushToTalk.PushToTalkEvents.PttIncomingCallEvent getNano() { return nano; }
        }

        public static class PttServiceStartedEvent {
        }
    }
}

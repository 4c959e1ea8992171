// Stands in for the vendor SDK's nano push-to-talk messages (pb.nano.PushToTalk) as plain field holders.
package com.rendator.sdk.pb.nano;

public final class PushToTalk {
    private PushToTalk() {}

    public static final class PttIdentity {
        public int identityType;
        public String userName = "";
        public String displayName = "";
    }

    public static final class PushToTalkEvents {
        private PushToTalkEvents() {}

        public static final class PttIncomingCallEvent {
            public String channelId = "";
            public PttIdentity callerIdentity = new PttIdentity();
            public int currentState;
        }
    }
}

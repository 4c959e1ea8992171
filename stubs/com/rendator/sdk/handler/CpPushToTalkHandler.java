// Stands in for the vendor SDK's push-to-talk callback class (handler.CpPushToTalkHandler), with no-op defaults.
package com.rendator.sdk.handler;

import com.rendator.sdk.CpPushToTalk;
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.*;

/** Receives the module's events, in order, on the SDK callback thread; the session is the object the module handed out. */
public class CpPushToTalkHandler {
    public void onPttServiceStarted(CpPushToTalk session, PttServiceStartedEvent event) {}
    public void onPttIncomingCall(CpPushToTalk session, PttIncomingCallEvent event) {}
    public void onPttSessionStateChanged(CpPushToTalk session, PttSessionStateChangedEvent event) {}
    public void onPttSessionError(CpPushToTalk session, PttSessionErrorEvent event) {}
}

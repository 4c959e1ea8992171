// Stand-in for the vendor SDK's SIP account callbacks.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipAccount;
import com.rendator.sdk.pb.Sipaccount;

public abstract class SipAccountHandler {
    public abstract void onAccountStatusChanged(SipAccount account, Sipaccount.SipAccountEvents.AccountStatusChangedEvent event);

    public abstract void onMessageWaiting(SipAccount account, Sipaccount.SipAccountEvents.MessageWaitingEvent event);
}

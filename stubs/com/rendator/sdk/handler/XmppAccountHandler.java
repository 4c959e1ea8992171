// Stand-in for the vendor SDK's XMPP account callbacks.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.pb.Xmppaccount;

public abstract class XmppAccountHandler {
    public abstract void onAccountStatusChanged(XmppAccount account, Xmppaccount.XmppAccountEvents.XmppAccountStatusChangedEvent event);
}

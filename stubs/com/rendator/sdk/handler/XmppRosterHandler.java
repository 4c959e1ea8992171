// Stand-in for the vendor SDK's roster callbacks.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppRoster;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.*;

public interface XmppRosterHandler {
    void onRosterUpdate(XmppRoster roster, XmppRosterUpdateEvent evt);
    void onSubscriptionRequest(XmppRoster roster, XmppRosterSubscriptionRequestEvent evt);
    void onPresence(XmppRoster roster, XmppRosterPresenceEvent evt);
    void onError(XmppRoster roster, XmppRosterErrorEvent evt);
}

// Stand-in for the vendor SDK's roster of one XMPP account: contacts, subscription requests, presence and vCards on the in-memory XMPP server.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.pb.Xmpproster.PresenceType;
import com.rendator.sdk.pb.Xmpproster.RosterItem;
import com.rendator.sdk.pb.Xmpproster.VCard;
import com.rendator.sdk.standin.Registrar;

import java.util.List;

/**
 * At sign-in the handler gets the whole roster as one update, the presence of the contacts it sees and the
 * subscription requests still unanswered; the account's own presence is AVAILABLE until published otherwise.
 */
public class XmppRoster {

    private final XmppAccount account;
    volatile XmppRosterHandler handler;

    XmppRoster(XmppAccount account) {
        this.account = account;
    }

    /** The one roster of [account]. */
    public static XmppRoster get(XmppAccount account) {
        return account.roster;
    }

    public void setHandler(XmppRosterHandler handler) {
        this.handler = handler;
    }

    public List<RosterItem> getRosterState() {
        return XmppServer.INSTANCE.rosterState(XmppServer.self(account));
    }

    /** Fetches the vCard of [jid] from the server; null when the user has none. */
    public VCard getVCard(String jid) {
        return Registrar.XMPP.vCard(XmppServer.bare(jid));
    }

    /** Adds [jid] and asks to see its presence: the contact gets a subscription request. */
    public void addRosterItem(String jid, String displayName) {
        account.post(() -> XmppServer.INSTANCE.addContact(account, jid, displayName));
    }

    public void removeRosterItem(String jid) {
        account.post(() -> XmppServer.INSTANCE.removeContact(account, jid));
    }

    /** Lets [jid] see this account's presence; it is added to the roster. */
    public void acceptSubscriptionRequest(String jid) {
        account.post(() -> XmppServer.INSTANCE.answerSubscription(account, jid, true));
    }

    public void rejectSubscriptionRequest(String jid) {
        account.post(() -> XmppServer.INSTANCE.answerSubscription(account, jid, false));
    }

    public void publishPresence(PresenceType presence, String status) {
        account.post(() -> XmppServer.INSTANCE.publishPresence(account, presence, status));
    }
}

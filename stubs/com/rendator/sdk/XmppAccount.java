// Stand-in for the vendor SDK's XMPP account: signs in to the in-memory XMPP server and reports its status to its handler on the SDK's callback thread.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppAccountHandler;
import com.rendator.sdk.pb.Xmppaccount.AccountStatus;
import com.rendator.sdk.pb.Xmppaccount.XmppAccountEvents.XmppAccountStatusChangedEvent;
import com.rendator.sdk.pb.Xmppaccount.XmppAccountSettings;
import com.rendator.sdk.standin.Registrar;

public class XmppAccount {

    private final SipPhone phone;
    private final XmppAccountHandler handler;
    private volatile XmppAccountSettings settings = new XmppAccountSettings();
    final XmppApiMultiUserChat multiUserChat = new XmppApiMultiUserChat(this);
    final XmppRoster roster = new XmppRoster(this);
    final XmppApiChat chat = new XmppApiChat(this);

    public XmppAccount(SipPhone phone, XmppAccountHandler handler) {
        this.phone = phone;
        this.handler = handler;
    }

    public XmppAccountSettings getSettings() {
        return settings;
    }

    /** "user@domain", the domain without its port. */
    public String getUserAtDomain() {
        XmppAccountSettings s = settings;
        return XmppServer.bare(s.getUsername() + "@" + s.getDomain());
    }

    public void ConfigureSettings(XmppAccountSettings settings) {
        this.settings = settings;
    }

    public void Enable() {
        XmppAccountSettings s = settings;
        phone.post(() -> {
            report(AccountStatus.Connecting, 0, "");
            if (Registrar.XMPP.register(s.getDomain(), s.getUsername(), s.getPassword()) == Registrar.OK) {
                report(AccountStatus.Connected, 0, "");
                XmppServer.INSTANCE.signIn(this);
            } else {
                report(AccountStatus.Failure, 401, "not-authorized");
            }
        });
    }

    public void Disable() {
        phone.post(() -> {
            report(AccountStatus.Disconnecting, 0, "");
            XmppServer.INSTANCE.signOut(this);
            report(AccountStatus.Disconnected, 0, "");
        });
    }

    /** Runs SDK work or a callback for this account on the SDK's callback thread, in order. */
    void post(Runnable work) {
        phone.post(work);
    }

    private void report(AccountStatus status, int code, String text) {
        handler.onAccountStatusChanged(this, new XmppAccountStatusChangedEvent(status, code, text));
    }
}

// Stand-in for the vendor SDK's SIP account: registers with the in-memory SIP registrar and reports its status to its handler on the SDK's callback thread.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Sipaccount.AccountStatus;
import com.rendator.sdk.pb.Sipaccount.SipAccountEvents.AccountStatusChangedEvent;
import com.rendator.sdk.pb.Sipaccount.SipAccountSettings;
import com.rendator.sdk.standin.Registrar;

public class SipAccount {

    private final SipPhone phone;
    private final SipAccountHandler handler;
    private volatile SipAccountSettings settings = new SipAccountSettings();

    public SipAccount(SipPhone phone, SipAccountHandler handler) {
        this.phone = phone;
        this.handler = handler;
    }

    public void ConfigureSettings(SipAccountSettings settings) {
        this.settings = settings;
    }

    public void Enable() {
        SipAccountSettings s = settings;
        phone.post(() -> {
            report(AccountStatus.Registering, 0, "");
            int code = Registrar.SIP.register(s.getDomain(), s.getUsername(), s.getPassword());
            if (code == Registrar.OK) {
                Registrar.SIP.bind(s.getDomain(), s.getUsername(), phone);
                report(AccountStatus.Registered, code, "OK");
            } else {
                report(AccountStatus.Failure, code, code == Registrar.FORBIDDEN ? "Forbidden" : "Not Found");
            }
        });
    }

    public void Disable() {
        SipAccountSettings s = settings;
        phone.post(() -> {
            Registrar.SIP.unbind(s.getDomain(), s.getUsername(), phone);
            report(AccountStatus.Unregistering, 0, "");
            report(AccountStatus.Unregistered, 0, "");
        });
    }

    private void report(AccountStatus status, int code, String text) {
        handler.onAccountStatusChanged(this, new AccountStatusChangedEvent(status, code, text));
    }
}

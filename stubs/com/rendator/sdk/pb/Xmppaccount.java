// Stand-in for the vendor SDK's XMPP account messages: the account's settings and its status event.
package com.rendator.sdk.pb;

public final class Xmppaccount {

    public enum AccountStatus { Disconnected, Connecting, Connected, Disconnecting, Failure }

    public static final class XmppAccountSettings {
        private String username = "";
        private String password = "";
        private String domain = "";

        public String getUsername() { return username; }
        public void setUsername(String username) { this.username = username; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }
        public String getDomain() { return domain; }
        public void setDomain(String domain) { this.domain = domain; }
    }

    public static final class XmppAccountEvents {

        public static final class XmppAccountStatusChangedEvent {
            private final AccountStatus accountStatus;
            private final int errorCode;
            private final String errorText;

            public XmppAccountStatusChangedEvent(AccountStatus accountStatus, int errorCode, String errorText) {
                this.accountStatus = accountStatus;
                this.errorCode = errorCode;
                this.errorText = errorText;
            }

            public AccountStatus getAccountStatus() { return accountStatus; }
            public int getErrorCode() { return errorCode; }
            public String getErrorText() { return errorText; }

            @Override
            public String toString() {
                return accountStatus + " " + errorCode + " " + errorText;
            }
        }
    }
}

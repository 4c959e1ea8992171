// Stand-in for the vendor SDK's SIP account messages: the account's settings and its status event.
package com.rendator.sdk.pb;

public final class Sipaccount {

    public enum AccountStatus { Unregistered, Registering, Registered, Unregistering, Failure }

    public static final class SipAccountSettings {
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

    public static final class SipAccountEvents {

        public static final class AccountStatusChangedEvent {
            private final AccountStatus accountStatus;
            private final int signalingStatusCode;
            private final String signalingResponseText;

            public AccountStatusChangedEvent(AccountStatus accountStatus, int signalingStatusCode, String signalingResponseText) {
                this.accountStatus = accountStatus;
                this.signalingStatusCode = signalingStatusCode;
                this.signalingResponseText = signalingResponseText;
            }

            public AccountStatus getAccountStatus() { return accountStatus; }
            public int getSignalingStatusCode() { return signalingStatusCode; }
            public String getSignalingResponseText() { return signalingResponseText; }

            @Override
            public String toString() {
                return accountStatus + " " + signalingStatusCode + " " + signalingResponseText;
            }
        }

        /** A message-summary NOTIFY: whether messages wait, and the new and old voice-message counts. */
        public static final class MessageWaitingEvent {
            private final boolean messagesWaiting;
            private final int newMessages;
            private final int oldMessages;

            public MessageWaitingEvent(boolean messagesWaiting, int newMessages, int oldMessages) {
                this.messagesWaiting = messagesWaiting;
                this.newMessages = newMessages;
                this.oldMessages = oldMessages;
            }

            public boolean getMessagesWaiting() { return messagesWaiting; }
            public int getNewMessages() { return newMessages; }
            public int getOldMessages() { return oldMessages; }
        }
    }
}

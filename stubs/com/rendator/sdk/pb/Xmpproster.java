// Stand-in for the vendor SDK's roster messages: roster items, vCards and the roster events.
package com.rendator.sdk.pb;

import java.util.List;

public final class Xmpproster {

    private Xmpproster() {
    }

    /** Whose presence each side sees: TO, this account sees the contact's; FROM, the contact sees this account's. */
    public enum SubscriptionState { NONE, NONE_PENDING_OUT, TO, FROM, FROM_PENDING_OUT, BOTH }

    public enum PresenceType { UNAVAILABLE, AVAILABLE, AWAY, DND }

    public static final class RosterItem {
        private final String address, displayName, status;
        private final SubscriptionState subscription;
        private final PresenceType presence;

        public RosterItem(String address, String displayName, SubscriptionState subscription, PresenceType presence, String status) {
            this.address = address;
            this.displayName = displayName;
            this.subscription = subscription;
            this.presence = presence;
            this.status = status;
        }

        /** The contact's bare JID. */
        public String getAddress() { return address; }
        public String getDisplayName() { return displayName; }
        public SubscriptionState getSubscription() { return subscription; }
        public PresenceType getPresence() { return presence; }
        public String getStatus() { return status; }
    }

    /** A user's vCard: its telephone numbers and its softphone address. */
    public static final class VCard {
        private final List<String> phones;
        private final String softphone;

        public VCard(List<String> phones, String softphone) {
            this.phones = phones;
            this.softphone = softphone;
        }

        public List<String> getPhonesList() { return phones; }
        public String getSoftphone() { return softphone; }
    }

    public static final class XmppRosterEvents {

        private XmppRosterEvents() {
        }

        /** Items added or changed, and the addresses of items removed. */
        public static final class XmppRosterUpdateEvent {
            private final List<RosterItem> changed;
            private final List<String> removed;

            public XmppRosterUpdateEvent(List<RosterItem> changed, List<String> removed) {
                this.changed = changed;
                this.removed = removed;
            }

            public List<RosterItem> getChangedItemsList() { return changed; }
            public List<String> getRemovedItemsList() { return removed; }
        }

        /** address asks to see this account's presence. */
        public static final class XmppRosterSubscriptionRequestEvent {
            private final String address, msg;

            public XmppRosterSubscriptionRequestEvent(String address, String msg) {
                this.address = address;
                this.msg = msg;
            }

            public String getAddress() { return address; }
            public String getMsg() { return msg; }
        }

        public static final class XmppRosterPresenceEvent {
            private final RosterItem rosterItem;

            public XmppRosterPresenceEvent(RosterItem rosterItem) { this.rosterItem = rosterItem; }

            public RosterItem getRosterItem() { return rosterItem; }
        }

        public static final class XmppRosterErrorEvent {
            private final String errorText;

            public XmppRosterErrorEvent(String errorText) { this.errorText = errorText; }

            public String getErrorText() { return errorText; }
        }
    }
}

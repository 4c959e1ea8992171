// Stand-in for the vendor SDK's multi-user-chat messages: the room state, participant state and the chat events.
package com.rendator.sdk.pb;

import com.rendator.sdk.pb.nano.Xmpp;

import java.util.List;

public final class Xmppmultiuserchat {

    private Xmppmultiuserchat() {
    }

    /** A room as the service describes it; creation is "yyyyMMdd'T'HH:mm:ss" GMT, "" for a room that is gone or left. */
    public static final class XmppMultiUserChatRoomState {
        private final String name, creation, description, subject;
        private final boolean ready, createdBySelf, persistent, isPublic, open, moderated;
        private final int anonymousMode;

        public XmppMultiUserChatRoomState(String name, boolean ready, String creation, String description, boolean createdBySelf,
                                          boolean persistent, boolean isPublic, int anonymousMode, String subject, boolean open,
                                          boolean moderated) {
            this.name = name;
            this.ready = ready;
            this.creation = creation;
            this.description = description;
            this.createdBySelf = createdBySelf;
            this.persistent = persistent;
            this.isPublic = isPublic;
            this.anonymousMode = anonymousMode;
            this.subject = subject;
            this.open = open;
            this.moderated = moderated;
        }

        public String getName() { return name; }
        public boolean isReady() { return ready; }
        public String getCreation() { return creation; }
        public String getDescription() { return description; }
        public boolean isCreatedBySelf() { return createdBySelf; }
        public boolean isPersistent() { return persistent; }
        public boolean isPublic() { return isPublic; }
        /** 0 non-anonymous, 1 semi-anonymous, 2 fully anonymous. */
        public int getAnonymousMode() { return anonymousMode; }
        public String getSubject() { return subject; }
        public boolean isOpen() { return open; }
        public boolean isModerated() { return moderated; }
    }

    /** Affiliation: 0 none, 2 member, 3 owner. Role: 0 none, 2 participant, 3 moderator. */
    public static final class ParticipantState {
        private final int affiliation, role;
        private final boolean banned, kicked, removed;

        public ParticipantState(int affiliation, int role, boolean banned, boolean kicked, boolean removed) {
            this.affiliation = affiliation;
            this.role = role;
            this.banned = banned;
            this.kicked = kicked;
            this.removed = removed;
        }

        public int getAffiliation() { return affiliation; }
        public int getRole() { return role; }
        public boolean isBanned() { return banned; }
        public boolean isKicked() { return kicked; }
        public boolean isRemoved() { return removed; }
    }

    public static final class ConfigurationsListItem {
        private final String jid, nickname;
        private final int affiliation;

        public ConfigurationsListItem(String jid, String nickname, int affiliation) {
            this.jid = jid;
            this.nickname = nickname;
            this.affiliation = affiliation;
        }

        public String getJid() { return jid; }
        public String getNickname() { return nickname; }
        public int getAffiliation() { return affiliation; }
    }

    public static final class RoomListItem {
        private final String jid, name;

        public RoomListItem(String jid, String name) {
            this.jid = jid;
            this.name = name;
        }

        public String getJid() { return jid; }
        public String getName() { return name; }
    }

    public static final class XmppMultiUserChatEvents {

        private XmppMultiUserChatEvents() {
        }

        public static final class ServiceAvailabilityEvent {
            private final boolean available;
            private final String service;

            public ServiceAvailabilityEvent(boolean available, String service) {
                this.available = available;
                this.service = service;
            }

            public boolean getAvailable() { return available; }
            public String getService() { return service; }
        }

        public static final class RoomBookmarksReceivedEvent {
        }

        public static final class MultiUserChatConfigurationRequestedEvent {
            private final Xmpp.XmppDataForm dataform;

            public MultiUserChatConfigurationRequestedEvent(Xmpp.XmppDataForm dataform) { this.dataform = dataform; }

            public Xmpp.XmppDataForm getDataform() { return dataform; }
        }

        public static final class MultiUserChatRoomStateChangedEvent {
            private final XmppMultiUserChatRoomState state;

            public MultiUserChatRoomStateChangedEvent(XmppMultiUserChatRoomState state) { this.state = state; }

            public XmppMultiUserChatRoomState getState() { return state; }
        }

        public static final class RoomListRetrievedEvent {
            private final List<RoomListItem> rooms;

            public RoomListRetrievedEvent(List<RoomListItem> rooms) { this.rooms = rooms; }

            public List<RoomListItem> getRoomsList() { return rooms; }
        }

        public static final class MultiUserChatReadyEvent {
            private final boolean newRoom;
            private final String roomJid;

            public MultiUserChatReadyEvent(boolean newRoom, String roomJid) {
                this.newRoom = newRoom;
                this.roomJid = roomJid;
            }

            public boolean isNewRoom() { return newRoom; }
            public String getRoomJid() { return roomJid; }
        }

        /** handle is what sendMessage returned. */
        public static final class SendMessageSuccessEvent {
            private final int handle;
            private final String messageId;

            public SendMessageSuccessEvent(int handle, String messageId) {
                this.handle = handle;
                this.messageId = messageId;
            }

            public int getHandle() { return handle; }
            public String getMessageId() { return messageId; }
        }

        public static final class SendMessageFailureEvent {
            private final int handle;

            public SendMessageFailureEvent(int handle) { this.handle = handle; }

            public int getHandle() { return handle; }
        }

        /** timestamp in seconds, millisecond the rest; nickname is the sender's user name. */
        public static final class MultiUserChatNewMessageEvent {
            private final String messageId, nickname, jid, plain, html;
            private final long timestamp;
            private final int millisecond;

            public MultiUserChatNewMessageEvent(String messageId, String nickname, String jid, String plain, String html,
                                                long timestamp, int millisecond) {
                this.messageId = messageId;
                this.nickname = nickname;
                this.jid = jid;
                this.plain = plain;
                this.html = html;
                this.timestamp = timestamp;
                this.millisecond = millisecond;
            }

            public String getMessageId() { return messageId; }
            public String getNickname() { return nickname; }
            public String getJid() { return jid; }
            public String getPlain() { return plain; }
            public String getHtml() { return html; }
            public long getTimestamp() { return timestamp; }
            public int getMillisecond() { return millisecond; }
        }

        /** error: 1 PasswordRequired, 2 UserBanned, 3 RoomNotFound, 4 CreationRestricted, 6 NotAMember, 7 NicknameConflict, 9 OtherError. */
        public static final class MultiUserChatErrorEvent {
            private final int error;
            private final String errorText;

            public MultiUserChatErrorEvent(int error, String errorText) {
                this.error = error;
                this.errorText = errorText;
            }

            public int getError() { return error; }
            public String getErrorText() { return errorText; }
        }

        /** room is the room's JID, jid the inviter's; timeStamp in seconds, millisecond the rest. */
        public static final class MultiUserChatInvitationReceivedEvent {
            private final String room, jid, reason;
            private final long timeStamp;
            private final int millisecond;

            public MultiUserChatInvitationReceivedEvent(String room, String jid, String reason, long timeStamp, int millisecond) {
                this.room = room;
                this.jid = jid;
                this.reason = reason;
                this.timeStamp = timeStamp;
                this.millisecond = millisecond;
            }

            public String getRoom() { return room; }
            public String getJid() { return jid; }
            public String getReason() { return reason; }
            public long getTimeStamp() { return timeStamp; }
            public int getMillisecond() { return millisecond; }
        }

        public static final class MultiUserChatInvitationDeclinedEvent {
            private final String jid, reason;

            public MultiUserChatInvitationDeclinedEvent(String jid, String reason) {
                this.jid = jid;
                this.reason = reason;
            }

            public String getJid() { return jid; }
            public String getReason() { return reason; }
        }

        /** An occupant that came in (also each one already there, to a joiner). */
        public static final class ParticipantAddedEvent {
            private final String nickname, jid;
            private final ParticipantState state;

            public ParticipantAddedEvent(String nickname, String jid, ParticipantState state) {
                this.nickname = nickname;
                this.jid = jid;
                this.state = state;
            }

            public String getNickname() { return nickname; }
            public String getJid() { return jid; }
            public ParticipantState getState() { return state; }
        }

        public static final class ParticipantRemovedEvent {
            private final String nickname, jid, reason;
            private final ParticipantState state;

            public ParticipantRemovedEvent(String nickname, String jid, String reason, ParticipantState state) {
                this.nickname = nickname;
                this.jid = jid;
                this.reason = reason;
                this.state = state;
            }

            public String getNickname() { return nickname; }
            public String getJid() { return jid; }
            public String getReason() { return reason; }
            public ParticipantState getState() { return state; }
        }

        public static final class ParticipantUpdatedEvent {
            private final String nickname, jid;
            private final ParticipantState state;

            public ParticipantUpdatedEvent(String nickname, String jid, ParticipantState state) {
                this.nickname = nickname;
                this.jid = jid;
                this.state = state;
            }

            public String getNickname() { return nickname; }
            public String getJid() { return jid; }
            public ParticipantState getState() { return state; }
        }

        /** The local user's own state changed by someone else (removed from a members-only room, kicked, banned). */
        public static final class ParticipantSelfUpdatedEvent {
            private final ParticipantState state;

            public ParticipantSelfUpdatedEvent(ParticipantState state) { this.state = state; }

            public ParticipantState getState() { return state; }
        }

        public static final class ParticipantChatStateEvent {
        }

        /** xmppMultiUserChatListType 4 is the member list (members and owners). */
        public static final class MultiUserChatListRequestedEvent {
            private final int xmppMultiUserChatListType;
            private final List<ConfigurationsListItem> items;

            public MultiUserChatListRequestedEvent(int xmppMultiUserChatListType, List<ConfigurationsListItem> items) {
                this.xmppMultiUserChatListType = xmppMultiUserChatListType;
                this.items = items;
            }

            public int getXmppMultiUserChatListType() { return xmppMultiUserChatListType; }
            public List<ConfigurationsListItem> getConfigurationsListItemsList() { return items; }
        }

        public static final class LocalUserLeftEvent {
            private final String reason;

            public LocalUserLeftEvent(String reason) { this.reason = reason; }

            public String getReason() { return reason; }
        }

        public static final class MultiUserChatSubjectChangedEvent {
            private final String nickname, subject;

            public MultiUserChatSubjectChangedEvent(String nickname, String subject) {
                this.nickname = nickname;
                this.subject = subject;
            }

            public String getNickname() { return nickname; }
            public String getSubject() { return subject; }
        }
    }
}

// Stand-in for the XMPP server the accounts sign in to: rooms (XEP-0045), roster and presence, one-to-one messages and files and private storage (XEP-0049), in memory.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppChatHandler;
import com.rendator.sdk.handler.XmppMultiUserChatHandler;
import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents;
import com.rendator.sdk.pb.Xmppmultiuserchat.ConfigurationsListItem;
import com.rendator.sdk.pb.Xmppmultiuserchat.ParticipantState;
import com.rendator.sdk.pb.Xmppmultiuserchat.RoomListItem;
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.*;
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatRoomState;
import com.rendator.sdk.pb.Xmpproster.PresenceType;
import com.rendator.sdk.pb.Xmpproster.RosterItem;
import com.rendator.sdk.pb.Xmpproster.SubscriptionState;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents.*;
import com.rendator.sdk.pb.nano.Xmpp.XmppDataForm;
import com.rendator.sdk.pb.nano.Xmpp.XmppDataFormField;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Every operation runs on the calling account's callback thread; each event is posted to the receiving account's
 * callback thread, so each account gets its events in the order the server sent them. Accounts are known by their
 * bare JID "user@host" (no port).
 */
public final class XmppServer {

    static final XmppServer INSTANCE = new XmppServer();

    /** Forgets every signed-in account, room, roster and stored item (between tests). */
    public static void reset() {
        INSTANCE.clear();
    }

    static final int OWNER = 3, MEMBER = 2, NONE = 0;
    static final int ERROR_ROOM_NOT_FOUND = 3, ERROR_NOT_A_MEMBER = 6, ERROR_NICKNAME_CONFLICT = 7, ERROR_OTHER = 9;
    static final int LIST_MEMBERS = 4;

    private final AtomicInteger handles = new AtomicInteger();
    private final Map<String, XmppAccount> online = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> privateStorage = new HashMap<>();
    private final Map<String, Map<String, Contact>> rosters = new HashMap<>();
    private final Map<String, Set<String>> subscriptionRequests = new HashMap<>();
    private final Map<String, PresenceType> presence = new HashMap<>();
    private final Map<String, String> presenceStatus = new HashMap<>();

    private static final class Room {
        final String jid, creator;
        final long creationMs = System.currentTimeMillis();
        String name = "", subject = "", description = "";
        boolean persistent = true, isPublic = false, membersOnly = true, moderated = false;
        int anonymousMode = 0;
        final Map<String, Integer> affiliations = new LinkedHashMap<>();
        final Map<String, XmppMultiUserChat> occupants = new LinkedHashMap<>();
        final Map<String, String> invites = new HashMap<>();
        final List<MessageEvent> history = new ArrayList<>();

        Room(String jid, String creator) {
            this.jid = jid;
            this.creator = creator;
            affiliations.put(creator, OWNER);
        }

        int affiliation(String jid) {
            Integer a = affiliations.get(jid);
            return a == null ? NONE : a;
        }
    }

    private static final class MessageEvent {
        final long ms;
        final MultiUserChatNewMessageEvent event;

        MessageEvent(long ms, MultiUserChatNewMessageEvent event) {
            this.ms = ms;
            this.event = event;
        }
    }

    private static final class Contact {
        String name = "";
        boolean to, from, pendingOut;
    }

    private XmppServer() {
    }

    int nextHandle() {
        return handles.incrementAndGet();
    }

    /** "User@Host:5222/res" gives "User@Host". */
    static String bare(String jid) {
        int slash = jid.indexOf('/');
        String b = slash < 0 ? jid : jid.substring(0, slash);
        int at = b.indexOf('@'), colon = b.lastIndexOf(':');
        return colon > at ? b.substring(0, colon) : b;
    }

    static String self(XmppAccount account) {
        return account.getUserAtDomain();
    }

    static String service(XmppAccount account) {
        String self = self(account);
        return "conference." + self.substring(self.indexOf('@') + 1);
    }

    private synchronized void clear() {
        online.clear();
        rooms.clear();
        privateStorage.clear();
        rosters.clear();
        subscriptionRequests.clear();
        presence.clear();
        presenceStatus.clear();
    }

    // ---- sign-in ----

    synchronized void signIn(XmppAccount account) {
        String self = self(account);
        // Online accounts are keyed by bare JID, so a second account signing in as the same user
        // replaces the first in this stub, whereas an XMPP server keeps a separate session for
        // each resource of a bare JID.
        online.put(self, account);
        presence.put(self, PresenceType.AVAILABLE);
        List<RosterItem> items = rosterState(self);
        roster(account, h -> h.onRosterUpdate(account.roster, new XmppRosterUpdateEvent(items, Collections.emptyList())));
        sendPresence(self);
        for (Map.Entry<String, Contact> c : contacts(self).entrySet()) {
            if (c.getValue().to && online.containsKey(c.getKey())) {
                RosterItem item = item(self, c.getKey());
                roster(account, h -> h.onPresence(account.roster, new XmppRosterPresenceEvent(item)));
            }
        }
        for (String from : requests(self)) {
            roster(account, h -> h.onSubscriptionRequest(account.roster, new XmppRosterSubscriptionRequestEvent(from, "")));
        }
    }

    synchronized void signOut(XmppAccount account) {
        String self = self(account);
        if (online.get(self) != account) {
            return;
        }
        for (Room room : new ArrayList<>(rooms.values())) {
            if (room.occupants.containsKey(self)) {
                exit(room, self, "signed out");
            }
        }
        presence.put(self, PresenceType.UNAVAILABLE);
        sendPresence(self);
        online.remove(self);
    }

    // ---- private storage ----

    synchronized String getPrivateStorage(XmppAccount account, String namespace) {
        String xml = privateStorage.computeIfAbsent(self(account), k -> new HashMap<>()).get(namespace);
        return xml == null ? "" : xml;
    }

    synchronized void setPrivateStorage(XmppAccount account, String namespace, String xml) {
        privateStorage.computeIfAbsent(self(account), k -> new HashMap<>()).put(namespace, xml);
    }

    // ---- multi-user chat ----

    private static void muc(XmppAccount account, Consumer<XmppMultiUserChatHandler> call) {
        account.post(() -> {
            XmppMultiUserChatHandler h = account.multiUserChat.handler;
            if (h != null) {
                call.accept(h);
            }
        });
    }

    private static void muc(XmppMultiUserChat chat, Consumer<XmppMultiUserChatHandler> call) {
        muc(chat.getApi().getAccount(), call);
    }

    synchronized void serviceInfo(XmppApiMultiUserChat api, String service) {
        XmppAccount account = api.getAccount();
        boolean available = online.get(self(account)) == account && service(account).equals(service);
        muc(account, h -> h.onServiceAvailability(api.serviceChat, new ServiceAvailabilityEvent(available, service)));
    }

    synchronized void roomList(XmppApiMultiUserChat api) {
        String service = "@" + service(api.getAccount());
        List<RoomListItem> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (r.isPublic && r.persistent && r.jid.endsWith(service)) {
                list.add(new RoomListItem(r.jid, r.name));
            }
        }
        muc(api.getAccount(), h -> h.onRoomListRetrieved(api.getAccount(), new RoomListRetrievedEvent(list)));
    }

    /** Enters the room; join makes a room that doesn't exist, "" a new one with a fresh JID. History after "since:N" (seconds) follows. */
    synchronized void enter(XmppMultiUserChat chat, String nick, String history, boolean mayCreate) {
        String self = self(chat.getApi().getAccount());
        if (chat.room.isEmpty()) {
            chat.room = UUID.randomUUID() + "@" + service(chat.getApi().getAccount());
        }
        Room room = rooms.get(chat.room);
        boolean isNew = room == null;
        if (isNew) {
            if (!mayCreate) {
                error(chat, ERROR_ROOM_NOT_FOUND, "item-not-found");
                return;
            }
            // A new room is usable at once with the default settings of Room; under XEP-0045 a
            // newly created room stays locked to others until its owner submits a configuration or
            // accepts the default instant room.
            room = new Room(chat.room, self);
            rooms.put(room.jid, room);
        } else if (room.membersOnly && room.affiliation(self) < MEMBER) {
            error(chat, ERROR_NOT_A_MEMBER, "registration-required");
            return;
        }
        for (Map.Entry<String, XmppMultiUserChat> o : room.occupants.entrySet()) {
            if (!o.getKey().equals(self) && nick(o.getKey()).equals(nick)) {
                error(chat, ERROR_NICKNAME_CONFLICT, "conflict");
                return;
            }
        }
        room.invites.remove(self);
        boolean present = room.occupants.put(self, chat) != null;
        if (!present) {
            ParticipantAddedEvent added = participantAdded(room, self);
            for (Map.Entry<String, XmppMultiUserChat> o : room.occupants.entrySet()) {
                if (!o.getKey().equals(self)) {
                    XmppMultiUserChat other = o.getValue();
                    muc(other, h -> h.onParticipantAdded(other, added));
                }
            }
        }
        String roomJid = room.jid;
        muc(chat, h -> h.onMultiUserChatReady(chat, new MultiUserChatReadyEvent(isNew, roomJid)));
        for (String occupant : room.occupants.keySet()) {
            ParticipantAddedEvent added = participantAdded(room, occupant);
            muc(chat, h -> h.onParticipantAdded(chat, added));
        }
        XmppMultiUserChatRoomState state = state(room, self);
        muc(chat, h -> h.onMultiUserChatRoomStateChanged(chat, new MultiUserChatRoomStateChangedEvent(state)));
        long since = history.startsWith("since:") ? Long.parseLong(history.substring(6).trim()) : 0;
        for (MessageEvent m : room.history) {
            if (m.ms / 1000 > since) {
                muc(chat, h -> h.onMultiUserChatNewMessage(chat, m.event));
            }
        }
        if (!room.subject.isEmpty()) {
            MultiUserChatSubjectChangedEvent subject = new MultiUserChatSubjectChangedEvent("", room.subject);
            muc(chat, h -> h.onMultiUserChatSubjectChanged(chat, subject));
        }
    }

    synchronized void decline(XmppMultiUserChat chat, String reason) {
        String self = self(chat.getApi().getAccount());
        Room room = rooms.get(chat.room);
        String inviter = room == null ? null : room.invites.remove(self);
        XmppMultiUserChat inviterChat = inviter == null ? null : room.occupants.get(inviter);
        if (inviterChat != null) {
            MultiUserChatInvitationDeclinedEvent declined = new MultiUserChatInvitationDeclinedEvent(self, reason);
            muc(inviterChat, h -> h.onMultiUserChatInvitationDeclined(inviterChat, declined));
        }
    }

    synchronized void roomInfo(XmppMultiUserChat chat) {
        Room room = rooms.get(chat.room);
        XmppMultiUserChatRoomState state = state(room, self(chat.getApi().getAccount()));
        muc(chat, h -> h.onMultiUserChatRoomStateChanged(chat, new MultiUserChatRoomStateChangedEvent(state)));
    }

    synchronized void requestConfiguration(XmppMultiUserChat chat) {
        Room room = owned(chat);
        if (room == null) {
            return;
        }
        XmppDataForm form = new XmppDataForm();
        form.fields = new XmppDataFormField[]{
                field(9, "muc#roomconfig_roomname", room.name),
                field(9, "muc#roomconfig_roomdesc", room.description),
                field(0, "muc#roomconfig_persistentroom", room.persistent ? "1" : "0"),
                field(0, "muc#roomconfig_publicroom", room.isPublic ? "1" : "0"),
                field(0, "muc#roomconfig_membersonly", room.membersOnly ? "1" : "0"),
                field(0, "muc#roomconfig_moderatedroom", room.moderated ? "1" : "0"),
                field(6, "muc#roomconfig_whois", room.anonymousMode == 0 ? "anyone" : "moderators")};
        muc(chat, h -> h.onMultiUserChatConfigurationRequested(chat, new MultiUserChatConfigurationRequestedEvent(form)));
    }

    /** Applies the room configuration fields it knows, then tells every occupant the room's new state. */
    synchronized void configure(XmppMultiUserChat chat, XmppDataForm form) {
        Room room = owned(chat);
        if (room == null) {
            return;
        }
        for (XmppDataFormField f : form.fields) {
            String v = f.values.length == 0 ? "" : f.values[0];
            boolean on = "1".equals(v) || "true".equals(v);
            switch (f.name) {
                case "muc#roomconfig_roomname": room.name = v; break;
                case "muc#roomconfig_roomdesc": room.description = v; break;
                case "muc#roomconfig_persistentroom": room.persistent = on; break;
                case "muc#roomconfig_publicroom": room.isPublic = on; break;
                case "muc#roomconfig_membersonly": room.membersOnly = on; break;
                case "muc#roomconfig_moderatedroom": room.moderated = on; break;
                case "muc#roomconfig_whois": room.anonymousMode = "anyone".equals(v) ? 0 : 1; break;
                default: break;
            }
        }
        for (Map.Entry<String, XmppMultiUserChat> o : room.occupants.entrySet()) {
            XmppMultiUserChat c = o.getValue();
            XmppMultiUserChatRoomState state = state(room, o.getKey());
            muc(c, h -> h.onMultiUserChatRoomStateChanged(c, new MultiUserChatRoomStateChangedEvent(state)));
        }
    }

    /** The sender gets SendMessageSuccess, then every occupant, the sender too, gets the message. */
    synchronized void send(XmppMultiUserChat chat, int handle, String plain, String html) {
        String self = self(chat.getApi().getAccount());
        Room room = rooms.get(chat.room);
        if (room == null || room.occupants.get(self) != chat) {
            muc(chat, h -> h.onSendMessageFailure(chat, new SendMessageFailureEvent(handle)));
            return;
        }
        long now = System.currentTimeMillis();
        String id = UUID.randomUUID().toString();
        MultiUserChatNewMessageEvent msg = new MultiUserChatNewMessageEvent(id, nick(self), self, plain, html, now / 1000, (int) (now % 1000));
        room.history.add(new MessageEvent(now, msg));
        muc(chat, h -> h.onSendMessageSuccess(chat, new SendMessageSuccessEvent(handle, id)));
        for (XmppMultiUserChat c : room.occupants.values()) {
            muc(c, h -> h.onMultiUserChatNewMessage(c, msg));
        }
    }

    synchronized void changeSubject(XmppMultiUserChat chat, String subject) {
        String self = self(chat.getApi().getAccount());
        Room room = rooms.get(chat.room);
        if (room == null || !room.occupants.containsKey(self)) {
            error(chat, ERROR_OTHER, "not-acceptable");
            return;
        }
        room.subject = subject;
        MultiUserChatSubjectChangedEvent changed = new MultiUserChatSubjectChangedEvent(nick(self), subject);
        for (XmppMultiUserChat c : room.occupants.values()) {
            muc(c, h -> h.onMultiUserChatSubjectChanged(c, changed));
        }
    }

    /**
     * An owner sets anyone's affiliation, anyone may drop their own. Member or owner given to someone outside the room
     * invites them; none takes another occupant out of a members-only room.
     */
    synchronized void changeAffiliation(XmppMultiUserChat chat, String jid, int affiliation, String reason) {
        String self = self(chat.getApi().getAccount());
        String target = bare(jid);
        Room room = rooms.get(chat.room);
        // Only owners may change someone else's affiliation in this stub, which has no admin
        // affiliation; XEP-0045 also lets admins grant and revoke membership.
        if (room == null || (room.affiliation(self) != OWNER && !(target.equals(self) && affiliation == NONE))) {
            error(chat, ERROR_OTHER, "forbidden");
            return;
        }
        int old = room.affiliation(target);
        if (affiliation == NONE) {
            room.affiliations.remove(target);
        } else {
            room.affiliations.put(target, affiliation);
        }
        XmppMultiUserChat targetChat = room.occupants.get(target);
        if (targetChat == null) {
            if (affiliation >= MEMBER && old < MEMBER) {
                invite(room, self, target, reason);
            }
        } else if (affiliation == NONE && room.membersOnly && !target.equals(self)) {
            ParticipantState removed = new ParticipantState(NONE, 0, false, false, true);
            muc(targetChat, h -> h.onParticipantSelfUpdated(targetChat, new ParticipantSelfUpdatedEvent(removed)));
            exit(room, target, reason);
        } else {
            ParticipantUpdatedEvent updated = new ParticipantUpdatedEvent(nick(target), target, participant(room, target));
            for (XmppMultiUserChat c : room.occupants.values()) {
                muc(c, h -> h.onParticipantUpdated(c, updated));
            }
        }
    }

    /** Lets the invitee into a members-only room and sends the invitation to each of its signed-in accounts. */
    synchronized void invite(XmppMultiUserChat chat, String jid, String reason) {
        String self = self(chat.getApi().getAccount());
        Room room = rooms.get(chat.room);
        if (room == null || !room.occupants.containsKey(self)) {
            error(chat, ERROR_OTHER, "not-acceptable");
            return;
        }
        String target = bare(jid);
        if (room.membersOnly && room.affiliation(target) < MEMBER) {
            room.affiliations.put(target, MEMBER);
        }
        invite(room, self, target, reason);
    }

    private void invite(Room room, String inviter, String target, String reason) {
        XmppAccount invitee = online.get(target);
        if (invitee == null) {
            return;
        }
        room.invites.put(target, inviter);
        XmppMultiUserChat chat = invitee.multiUserChat.createChat(room.jid);
        long now = System.currentTimeMillis();
        MultiUserChatInvitationReceivedEvent evt = new MultiUserChatInvitationReceivedEvent(room.jid, inviter, reason, now / 1000, (int) (now % 1000));
        muc(chat, h -> h.onMultiUserChatInvitationReceived(chat, evt));
    }

    synchronized void leave(XmppMultiUserChat chat, String reason) {
        String self = self(chat.getApi().getAccount());
        Room room = rooms.get(chat.room);
        if (room != null && room.occupants.get(self) == chat) {
            exit(room, self, reason);
        } else {
            left(chat, reason);
        }
    }

    /** An owner's destroy takes every occupant out and removes the room. */
    synchronized void destroy(XmppMultiUserChat chat, String reason) {
        Room room = owned(chat);
        if (room == null) {
            return;
        }
        rooms.remove(room.jid);
        for (XmppMultiUserChat c : room.occupants.values()) {
            left(c, reason);
        }
    }

    synchronized void requestList(XmppMultiUserChat chat, int type) {
        Room room = rooms.get(chat.room);
        List<ConfigurationsListItem> items = new ArrayList<>();
        if (room != null && type == LIST_MEMBERS) {
            for (Map.Entry<String, Integer> a : room.affiliations.entrySet()) {
                if (a.getValue() >= MEMBER) {
                    items.add(new ConfigurationsListItem(a.getKey(), nick(a.getKey()), a.getValue()));
                }
            }
        }
        muc(chat, h -> h.onMultiUserChatListRequested(chat, new MultiUserChatListRequestedEvent(type, items)));
    }

    private void exit(Room room, String jid, String reason) {
        XmppMultiUserChat chat = room.occupants.remove(jid);
        ParticipantRemovedEvent removed = new ParticipantRemovedEvent(nick(jid), jid, reason, participant(room, jid));
        for (XmppMultiUserChat c : room.occupants.values()) {
            muc(c, h -> h.onParticipantRemoved(c, removed));
        }
        left(chat, reason);
        if (room.occupants.isEmpty() && !room.persistent) {
            rooms.remove(room.jid);
        }
    }

    private void left(XmppMultiUserChat chat, String reason) {
        XmppMultiUserChatRoomState gone = state(null, "");
        muc(chat, h -> h.onLocalUserLeft(chat, new LocalUserLeftEvent(reason)));
        muc(chat, h -> h.onMultiUserChatRoomStateChanged(chat, new MultiUserChatRoomStateChangedEvent(gone)));
    }

    private Room owned(XmppMultiUserChat chat) {
        Room room = rooms.get(chat.room);
        if (room == null || room.affiliation(self(chat.getApi().getAccount())) != OWNER) {
            error(chat, ERROR_OTHER, "forbidden");
            return null;
        }
        return room;
    }

    private void error(XmppMultiUserChat chat, int error, String text) {
        muc(chat, h -> h.onMultiUserChatError(chat, new MultiUserChatErrorEvent(error, text)));
    }

    /**
     * Nicknames in this stub are always the local part of the bare JID, not the nick given to join
     * or accept. Occupant events, messages, member lists and the conflict check in enter all use
     * that local part, while a XEP-0045 room keeps the nickname each occupant chose.
     */
    private static String nick(String jid) {
        return jid.substring(0, jid.indexOf('@'));
    }

    private static ParticipantState participant(Room room, String jid) {
        int affiliation = room.affiliation(jid);
        return new ParticipantState(affiliation, affiliation == OWNER ? 3 : 2, false, false, false);
    }

    private static ParticipantAddedEvent participantAdded(Room room, String jid) {
        return new ParticipantAddedEvent(nick(jid), jid, participant(room, jid));
    }

    private static XmppMultiUserChatRoomState state(Room room, String self) {
        if (room == null) {
            return new XmppMultiUserChatRoomState("", false, "", "", false, false, false, 0, "", false, false);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new XmppMultiUserChatRoomState(room.name, room.occupants.containsKey(self), format.format(new Date(room.creationMs)),
                room.description, room.creator.equals(self), room.persistent, room.isPublic, room.anonymousMode, room.subject,
                !room.membersOnly, room.moderated);
    }

    private static XmppDataFormField field(int type, String name, String value) {
        XmppDataFormField f = new XmppDataFormField();
        f.type = type;
        f.name = name;
        f.values = new String[]{value};
        return f;
    }

    // ---- roster and presence ----

    private void roster(XmppAccount account, Consumer<XmppRosterHandler> call) {
        account.post(() -> {
            XmppRosterHandler h = account.roster.handler;
            if (h != null) {
                call.accept(h);
            }
        });
    }

    private Map<String, Contact> contacts(String owner) {
        return rosters.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    private Set<String> requests(String owner) {
        return subscriptionRequests.computeIfAbsent(owner, k -> new LinkedHashSet<>());
    }

    private RosterItem item(String owner, String contact) {
        Contact c = contacts(owner).get(contact);
        SubscriptionState s = c.to ? (c.from ? SubscriptionState.BOTH : SubscriptionState.TO)
                : c.from ? (c.pendingOut ? SubscriptionState.FROM_PENDING_OUT : SubscriptionState.FROM)
                : c.pendingOut ? SubscriptionState.NONE_PENDING_OUT : SubscriptionState.NONE;
        boolean seen = c.to && online.containsKey(contact);
        return new RosterItem(contact, c.name, s, seen ? presence.get(contact) : PresenceType.UNAVAILABLE,
                seen && presenceStatus.containsKey(contact) ? presenceStatus.get(contact) : "");
    }

    synchronized List<RosterItem> rosterState(String owner) {
        List<RosterItem> items = new ArrayList<>();
        for (String contact : contacts(owner).keySet()) {
            items.add(item(owner, contact));
        }
        return items;
    }

    private void update(String owner, String contact) {
        XmppAccount account = online.get(owner);
        if (account != null) {
            XmppRosterUpdateEvent evt = contacts(owner).containsKey(contact)
                    ? new XmppRosterUpdateEvent(Collections.singletonList(item(owner, contact)), Collections.emptyList())
                    : new XmppRosterUpdateEvent(Collections.emptyList(), Collections.singletonList(contact));
            roster(account, h -> h.onRosterUpdate(account.roster, evt));
        }
    }

    /** Tells everyone who sees [who]'s presence about it. */
    private void sendPresence(String who) {
        for (Map.Entry<String, XmppAccount> o : online.entrySet()) {
            Contact c = contacts(o.getKey()).get(who);
            if (c != null && c.to) {
                XmppAccount account = o.getValue();
                RosterItem item = item(o.getKey(), who);
                roster(account, h -> h.onPresence(account.roster, new XmppRosterPresenceEvent(item)));
            }
        }
    }

    /** Adds the contact and asks to see its presence. */
    synchronized void addContact(XmppAccount account, String jid, String name) {
        String self = self(account), contact = bare(jid);
        Contact c = contacts(self).computeIfAbsent(contact, k -> new Contact());
        c.name = name;
        if (!c.to) {
            c.pendingOut = true;
            requests(contact).add(self);
            XmppAccount other = online.get(contact);
            if (other != null) {
                roster(other, h -> h.onSubscriptionRequest(other.roster, new XmppRosterSubscriptionRequestEvent(self, "")));
            }
        }
        update(self, contact);
    }

    synchronized void answerSubscription(XmppAccount account, String jid, boolean accept) {
        String self = self(account), requester = bare(jid);
        if (!requests(self).remove(requester)) {
            XmppRosterErrorEvent evt = new XmppRosterErrorEvent("no subscription request from " + requester);
            roster(account, h -> h.onError(account.roster, evt));
            return;
        }
        Contact theirs = contacts(requester).get(self);
        if (theirs != null) {
            theirs.pendingOut = false;
            theirs.to = accept;
        }
        if (accept) {
            contacts(self).computeIfAbsent(requester, k -> new Contact()).from = true;
            update(self, requester);
        }
        if (theirs != null) {
            update(requester, self);
            XmppAccount other = online.get(requester);
            if (accept && other != null && online.containsKey(self)) {
                RosterItem item = item(requester, self);
                roster(other, h -> h.onPresence(other.roster, new XmppRosterPresenceEvent(item)));
            }
        }
    }

    synchronized void removeContact(XmppAccount account, String jid) {
        String self = self(account), contact = bare(jid);
        if (contacts(self).remove(contact) == null) {
            return;
        }
        requests(contact).remove(self);
        Contact theirs = contacts(contact).get(self);
        if (theirs != null) {
            theirs.to = false;
            theirs.from = false;
            update(contact, self);
        }
        update(self, contact);
    }

    synchronized void publishPresence(XmppAccount account, PresenceType type, String status) {
        String self = self(account);
        presence.put(self, type);
        presenceStatus.put(self, status);
        sendPresence(self);
    }

    // ---- one-to-one messages ----

    private static void im(XmppAccount account, Consumer<XmppChatHandler> call) {
        account.post(() -> {
            XmppChatHandler h = account.chat.handler;
            if (h != null) {
                call.accept(h);
            }
        });
    }

    /** The contact's chat with the sender: the one its createChat gave, or a new one announced by onNewChat. */
    private XmppChat peerChat(XmppAccount peer, String sender) {
        XmppChat chat = peer.chat.chats.get(sender);
        if (chat == null) {
            XmppChat created = peer.chat.createChat(sender);
            im(peer, h -> h.onNewChat(created, new XmppChatEvents.NewChatEvent(sender)));
            chat = created;
        }
        return chat;
    }

    void sendIm(XmppChat chat, int handle, String plain, String html) {
        send(chat, handle, plain, html, (to, msg) -> h -> h.onNewMessage(to, msg));
    }

    /** The file's name and bytes go to the contact as NewFile; a file that can't be read fails the send. */
    void sendFile(XmppChat chat, int handle, File file) {
        byte[] content;
        try {
            content = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            im(chat.getApi().getAccount(), h -> h.onSendMessageFailure(chat, new XmppChatEvents.SendMessageFailureEvent(handle)));
            return;
        }
        send(chat, handle, file.getName(), "", (to, msg) -> h -> h.onNewFile(to, new XmppChatEvents.NewFileEvent(msg, content)));
    }

    /** SendMessageSuccess to the sender and [event] of the message to the contact, or SendMessageFailure when the contact is offline. */
    private synchronized void send(XmppChat chat, int handle, String plain, String html,
            BiFunction<XmppChat, XmppChatEvents.NewMessageEvent, Consumer<XmppChatHandler>> event) {
        XmppAccount account = chat.getApi().getAccount();
        XmppAccount peer = online.get(chat.getRemoteAddress());
        if (peer == null) {
            im(account, h -> h.onSendMessageFailure(chat, new XmppChatEvents.SendMessageFailureEvent(handle)));
            return;
        }
        String self = self(account);
        long now = System.currentTimeMillis();
        String id = UUID.randomUUID().toString();
        im(account, h -> h.onSendMessageSuccess(chat, new XmppChatEvents.SendMessageSuccessEvent(handle, id)));
        XmppChat to = peerChat(peer, self);
        XmppChatEvents.NewMessageEvent msg = new XmppChatEvents.NewMessageEvent(id, chat.threadId, self, plain, html, now / 1000, (int) (now % 1000));
        im(peer, event.apply(to, msg));
    }

    synchronized void composing(XmppChat chat, boolean composing) {
        XmppAccount peer = online.get(chat.getRemoteAddress());
        if (peer != null) {
            XmppChat to = peerChat(peer, self(chat.getApi().getAccount()));
            im(peer, h -> h.onIsComposingMessage(to, new XmppChatEvents.IsComposingMessageEvent(composing)));
        }
    }
}

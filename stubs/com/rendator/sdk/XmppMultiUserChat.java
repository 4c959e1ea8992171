// Stand-in for the vendor SDK's multi-user chat: one account's hold on one room of the in-memory XMPP server; its events come with this object.
package com.rendator.sdk;

import com.rendator.sdk.pb.nano.Xmpp.XmppDataForm;

import java.util.ArrayList;

public class XmppMultiUserChat {

    private final XmppApiMultiUserChat api;
    /** The room's JID; "" until a new room is made by join. */
    volatile String room;

    XmppMultiUserChat(XmppApiMultiUserChat api, String room) {
        this.api = api;
        this.room = room;
    }

    public XmppApiMultiUserChat getApi() {
        return api;
    }

    private void run(Runnable work) {
        api.getAccount().post(work);
    }

    /**
     * Enters the room as [nick], making it if it doesn't exist (this account becomes its owner). Events: Ready,
     * ParticipantAdded for each occupant, RoomStateChanged, the messages after "since:N" (N in seconds), the subject.
     */
    public void join(boolean rejoin, boolean requestHistory, String nick, String password, String history, ArrayList<String> extras) {
        run(() -> XmppServer.INSTANCE.enter(this, nick, history, true));
    }

    /** Enters the room this chat was invited to; the events are those of [join]. */
    public void accept(String nick, String history, ArrayList<String> extras) {
        run(() -> XmppServer.INSTANCE.enter(this, nick, history, false));
    }

    /** Turns the invitation down; the inviter gets InvitationDeclined. */
    public void decline(String reason) {
        run(() -> XmppServer.INSTANCE.decline(this, reason));
    }

    /** Owner only: answers with ConfigurationRequested holding the room's form. */
    public void requestConfigurations() {
        run(() -> XmppServer.INSTANCE.requestConfiguration(this));
    }

    /** Owner only: applies the form; every occupant gets RoomStateChanged. */
    public void setConfigurations(XmppDataForm form) {
        run(() -> XmppServer.INSTANCE.configure(this, form));
    }

    /** Returns the handle that SendMessageSuccess or SendMessageFailure carries. */
    public int sendMessage(String plain, String html) {
        int handle = XmppServer.INSTANCE.nextHandle();
        run(() -> XmppServer.INSTANCE.send(this, handle, plain, html));
        return handle;
    }

    /** Answers with RoomStateChanged; its creation is "" when the room doesn't exist. */
    public void getRoomInfo() {
        run(() -> XmppServer.INSTANCE.roomInfo(this));
    }

    public void changeSubject(String subject) {
        run(() -> XmppServer.INSTANCE.changeSubject(this, subject));
    }

    /** [affiliation]: 0 none, 2 member, 3 owner. */
    public void changeJidAffiliation(String jid, int affiliation, String reason) {
        run(() -> XmppServer.INSTANCE.changeAffiliation(this, jid, affiliation, reason));
    }

    public void invite(String jid, String reason) {
        run(() -> XmppServer.INSTANCE.invite(this, jid, reason));
    }

    /** Events: LocalUserLeft, then RoomStateChanged with creation "". */
    public void leave(String reason) {
        run(() -> XmppServer.INSTANCE.leave(this, reason));
    }

    public void destroy(String reason, String alternateJid, String password) {
        run(() -> XmppServer.INSTANCE.destroy(this, reason));
    }

    /** [type] 4: the members and owners. */
    public void requestList(int type) {
        run(() -> XmppServer.INSTANCE.requestList(this, type));
    }

    @Override
    public String toString() {
        return "XmppMultiUserChat(" + room + ")";
    }
}

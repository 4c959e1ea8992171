// Stand-in for the vendor SDK's multi-user-chat API of one XMPP account: the service, rooms, room list and private storage on the in-memory XMPP server.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppMultiUserChatHandler;

public class XmppApiMultiUserChat {

    private final XmppAccount account;
    volatile XmppMultiUserChatHandler handler;
    /** The chat that service events come on. */
    final XmppMultiUserChat serviceChat;

    XmppApiMultiUserChat(XmppAccount account) {
        this.account = account;
        serviceChat = new XmppMultiUserChat(this, "");
    }

    /** The one API of [account]. */
    public static XmppApiMultiUserChat get(XmppAccount account) {
        return account.multiUserChat;
    }

    public XmppAccount getAccount() {
        return account;
    }

    /** Events of every chat of this API go to [handler] on the SDK's callback thread. */
    public void setHandler(XmppMultiUserChatHandler handler) {
        this.handler = handler;
    }

    /** "conference.<the account's host>". */
    public String getService() {
        return XmppServer.service(account);
    }

    /** Answers with onServiceAvailability: available when signed in and [service] is this account's. */
    public void requestServiceInfo(String service) {
        account.post(() -> XmppServer.INSTANCE.serviceInfo(this, service));
    }

    /** A chat on the room [jid]; "" for a new room, whose JID the server gives at join. */
    public XmppMultiUserChat createChat(String jid) {
        return new XmppMultiUserChat(this, jid);
    }

    /** Answers with onRoomListRetrieved: the public, persistent rooms of this service. */
    public void getRoomList() {
        account.post(() -> XmppServer.INSTANCE.roomList(this));
    }

    /** The account's private XML stored under [namespace] (XEP-0049), "" if none. */
    public String getPrivateStorageData(String namespace) {
        return XmppServer.INSTANCE.getPrivateStorage(account, namespace);
    }

    public void setPrivateStorageData(String namespace, String xml) {
        XmppServer.INSTANCE.setPrivateStorage(account, namespace, xml);
    }
}

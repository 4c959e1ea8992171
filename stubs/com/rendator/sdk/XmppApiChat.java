// Stand-in for the vendor SDK's one-to-one chat API of one XMPP account on the in-memory XMPP server.
package com.rendator.sdk;

import com.rendator.sdk.handler.XmppChatHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XmppApiChat {

    private final XmppAccount account;
    volatile XmppChatHandler handler;
    /** The chat per contact's bare JID that incoming messages come on. */
    final Map<String, XmppChat> chats = new ConcurrentHashMap<>();

    XmppApiChat(XmppAccount account) {
        this.account = account;
    }

    /** The one API of [account]. */
    public static XmppApiChat get(XmppAccount account) {
        return account.chat;
    }

    public XmppAccount getAccount() {
        return account;
    }

    public void setHandler(XmppChatHandler handler) {
        this.handler = handler;
    }

    /** A chat with [remoteAddress]; the contact's messages to this account come on it from now on. */
    public XmppChat createChat(String remoteAddress) {
        XmppChat chat = new XmppChat(this, XmppServer.bare(remoteAddress));
        chats.put(chat.getRemoteAddress(), chat);
        return chat;
    }
}

// Stand-in for the vendor SDK's one-to-one chat callbacks.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppChat;
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents.*;

public interface XmppChatHandler {
    /** A contact started a chat this account had no chat object for; its messages follow on [chat]. */
    void onNewChat(XmppChat chat, NewChatEvent evt);
    void onNewMessage(XmppChat chat, NewMessageEvent evt);
    /** A file from the contact, its name and bytes. */
    void onNewFile(XmppChat chat, NewFileEvent evt);
    void onSendMessageSuccess(XmppChat chat, SendMessageSuccessEvent evt);
    void onSendMessageFailure(XmppChat chat, SendMessageFailureEvent evt);
    void onIsComposingMessage(XmppChat chat, IsComposingMessageEvent evt);
}

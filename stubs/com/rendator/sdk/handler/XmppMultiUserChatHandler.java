// Stand-in for the vendor SDK's multi-user-chat callbacks; every one has an empty default.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.XmppMultiUserChat;
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.*;

public interface XmppMultiUserChatHandler {
    default void onRoomBookmarksReceived(XmppMultiUserChat chat, RoomBookmarksReceivedEvent evt) { }
    default void onServiceAvailability(XmppMultiUserChat chat, ServiceAvailabilityEvent evt) { }
    default void onMultiUserChatConfigurationRequested(XmppMultiUserChat chat, MultiUserChatConfigurationRequestedEvent evt) { }
    default void onMultiUserChatRoomStateChanged(XmppMultiUserChat chat, MultiUserChatRoomStateChangedEvent evt) { }
    default void onRoomListRetrieved(XmppAccount account, RoomListRetrievedEvent evt) { }
    default void onMultiUserChatReady(XmppMultiUserChat chat, MultiUserChatReadyEvent evt) { }
    default void onSendMessageSuccess(XmppMultiUserChat chat, SendMessageSuccessEvent evt) { }
    default void onSendMessageFailure(XmppMultiUserChat chat, SendMessageFailureEvent evt) { }
    default void onMultiUserChatNewMessage(XmppMultiUserChat chat, MultiUserChatNewMessageEvent evt) { }
    default void onMultiUserChatError(XmppMultiUserChat chat, MultiUserChatErrorEvent evt) { }
    default void onMultiUserChatInvitationReceived(XmppMultiUserChat chat, MultiUserChatInvitationReceivedEvent evt) { }
    default void onParticipantAdded(XmppMultiUserChat chat, ParticipantAddedEvent evt) { }
    default void onParticipantRemoved(XmppMultiUserChat chat, ParticipantRemovedEvent evt) { }
    default void onParticipantUpdated(XmppMultiUserChat chat, ParticipantUpdatedEvent evt) { }
    default void onMultiUserChatListRequested(XmppMultiUserChat chat, MultiUserChatListRequestedEvent evt) { }
    default void onLocalUserLeft(XmppMultiUserChat chat, LocalUserLeftEvent evt) { }
    default void onMultiUserChatSubjectChanged(XmppMultiUserChat chat, MultiUserChatSubjectChangedEvent evt) { }
    default void onMultiUserChatInvitationDeclined(XmppMultiUserChat chat, MultiUserChatInvitationDeclinedEvent evt) { }
    default void onParticipantSelfUpdated(XmppMultiUserChat chat, ParticipantSelfUpdatedEvent evt) { }
    default void onParticipantChatStateReceived(XmppMultiUserChat chat, ParticipantChatStateEvent evt) { }
}

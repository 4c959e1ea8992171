/*
 * Receives the XMPP SDK's multi-user-chat callbacks and hands most of them to ChatRoomApiImpl's IM
 * executor, so the work runs off the SDK callback thread. Most events are wrapped in a dedicated
 * runnable that gets this handler, the event and usually the chat. Service availability is handled
 * inline on that executor: it records the MUC service for the account, requests the room list, and
 * applies room data queued for syncing. It then creates collab chats that were queued before the
 * service was known and publishes the accounts with a known service. Bookmarks, participant
 * updates, local-user-left, declined invitations and chat states are only logged.
 */
package com.lanvino.common.controller.im.chatroom

import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.handler.XmppMultiUserChatHandler
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents
import com.rendator.sdk.pb.nano.Xmpp.XmppDataFormField

/**
 * Bridges SDK multi-user-chat events to ChatRoomApiImpl; it holds no state of its own, and
 * everything shared lives in impl.
 */
class ChatRoomApiHandler(private val impl: ChatRoomApiImpl) : XmppMultiUserChatHandler {
    /**
     * Gives the runnables access to the impl, since they are built with this handler rather than
     * with the impl itself.
     */
    internal val chatRoomApi get() = impl

    @Synchronized
    override fun onRoomBookmarksReceived(chat: XmppMultiUserChat,
                                         evt: XmppMultiUserChatEvents.RoomBookmarksReceivedEvent) {
        Log.d(ChatRoomApiImpl.TAG, "onRoomBookmarksReceived")
    }

    override fun onServiceAvailability(chat: XmppMultiUserChat,
                                       evt: XmppMultiUserChatEvents.ServiceAvailabilityEvent) {
        // The whole handling runs as one task on the IM executor, so the shared maps in impl are
        // updated in the same order as other queued chat events.
        impl.imExecutorService.execute(Runnable {
            Log.d(ChatRoomApiImpl.TAG, "onServiceAvailability() - " + evt.available + " " + evt.service)
            if (evt.available && !TextUtils.isEmpty(evt.service) && chat.api != null && chat.api.account != null) {
                // Events for an SDK account that the app's account registry cannot match are
                // dropped with no state change.
                if (BriaGraph.accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(chat.api.account)) == null) {
                    return@Runnable
                }
                chat.api.getRoomList()
                // The service map is keyed by the user@domain string, while pendingRoomSyncing and
                // downloadRoomInfos are keyed by the account object itself.
                impl.serviceForAccount[getUserAtDomain(chat.api.account)] = evt.service
                val roomsFromServer = impl.pendingRoomSyncing[chat.api.account]
                // Room data that reached pendingRoomSyncing before the service was known is
                // applied only now; an empty or absent entry skips this step.
                if (roomsFromServer != null && !roomsFromServer.isEmpty()) {
                    impl.applyServerData(roomsFromServer, chat.api.account)
                }
                impl.downloadRoomInfos[chat.api.account] = false
                // Collab chats queued until the MUC service became available
                val collabsToMake = impl.cache.waitingCollabList

                // The waiting list is not filtered by account, so every queued collab is created
                // on the first availability event of any account. Success is ignored, and failures
                // go to ServiceAvailabilityErrorConsumer.
                for (collabToMake in collabsToMake) {
                    val (jid, ownerId, message, account) = collabToMake
                    impl.initCollabChat(jid, ownerId, message, account)
                            .subscribe({ }, ServiceAvailabilityErrorConsumer)
                }
                // The list is cleared after the loop so a later availability event does not create
                // the same collab chats again.
                collabsToMake.clear()
                // Emits the live key set of serviceForAccount, meaning every account that has
                // reported an available service so far.
                impl.serviceAvailabilityObservable.onNext(impl.serviceForAccount.keys)
            }
        })
    }

    /**
     * Replaces one configuration form field with a single-valued field. The entry under
     * valueToForce.name is removed, and the new field is stored under valueToForce.muc_name. If
     * the two names differ, the old key disappears and the new key is added. A null forcedValue
     * falls back to the configured defaultValue.
     */
    internal fun applyXmppData(
            map: MutableMap<String, XmppDataFormField>,
            valueToForce: XmppDataFormConf, forcedValue: String?) {
        if (map.containsKey(valueToForce.name)) {
            map.remove(valueToForce.name)
        }
        val field = XmppDataFormField()
        field.type = valueToForce.type.value
        field.name = valueToForce.muc_name
        field.values = arrayOf(forcedValue ?: valueToForce.defaultValue)
        map[valueToForce.muc_name] = field
    }

    override fun onMultiUserChatConfigurationRequested(
            chat: XmppMultiUserChat,
            evt: XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent) {
        impl.imExecutorService.execute(MultiUserChatConfigurationRequestedRunnable(this, chat, evt))
    }

    override fun onMultiUserChatRoomStateChanged(chat: XmppMultiUserChat,
                                                 msg: XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent)=
            impl.imExecutorService.execute(OnMultiUserChatRoomStateChangedRunnable(this, msg, chat))

    override fun onRoomListRetrieved(account: XmppAccount,
                                     msg: XmppMultiUserChatEvents.RoomListRetrievedEvent) =
            impl.imExecutorService.execute(RoomListRetrievedRunnable(this, account, msg))

    override fun onMultiUserChatReady(chat: XmppMultiUserChat,
                                      msg: XmppMultiUserChatEvents.MultiUserChatReadyEvent) =
            impl.imExecutorService.execute(OnMultiUserChatReadyRunnable(this, msg, chat))

    override fun onSendMessageSuccess(chat: XmppMultiUserChat?,
                                      evt: XmppMultiUserChatEvents.SendMessageSuccessEvent) =
            impl.imExecutorService.execute(SendMessageSuccessRunnable(this, evt))

    override fun onSendMessageFailure(chat: XmppMultiUserChat?,
                                      evt: XmppMultiUserChatEvents.SendMessageFailureEvent) =
            impl.imExecutorService.execute(SendMessageFailureRunnable(this, evt))

    override fun onMultiUserChatNewMessage(chat: XmppMultiUserChat,
                                           msg: XmppMultiUserChatEvents.MultiUserChatNewMessageEvent) {
        // The logged time is in milliseconds: timestamp seconds times 1000 plus the millisecond
        // part, e.g. 12 s and 345 ms give 12345.
        Log.d(ChatRoomApiImpl.TAG, "onMultiUserChatNewMessage: message received: " + msg.messageId
                + " time " + (msg.timestamp * 1000 + msg.millisecond))
        impl.imExecutorService.execute(MultiUserChatNewMessageRunnable(this, msg, chat))
    }

    override fun onMultiUserChatError(chat: XmppMultiUserChat,
                                      msg: XmppMultiUserChatEvents.MultiUserChatErrorEvent) {
        Log.e(ChatRoomApiImpl.TAG, "On onMultiUserChatError " + msg.error)
        impl.imExecutorService.execute(MultiUserChatErrorRunnable(this, chat, msg))
    }


    override fun onMultiUserChatInvitationReceived(
            chat: XmppMultiUserChat,
            msg: XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent) =
            impl.imExecutorService.execute(MultiUserChatInvitationReceivedRunnable(this, chat, msg))

    override fun onParticipantAdded(chat: XmppMultiUserChat,
                                    msg: XmppMultiUserChatEvents.ParticipantAddedEvent) =
            impl.imExecutorService.execute(ParticipantAddedRunnable(this, msg, chat))

    override fun onParticipantRemoved(chat: XmppMultiUserChat,
                                      msg: XmppMultiUserChatEvents.ParticipantRemovedEvent) =
            impl.imExecutorService.execute(ParticipantRemovedRunnable(this, msg, chat))

    /**
     * Only logged; no runnable is queued for participant updates from other users.
     */
    override fun onParticipantUpdated(chat: XmppMultiUserChat?,
                                      msg: XmppMultiUserChatEvents.ParticipantUpdatedEvent) =
            Log.d(ChatRoomApiImpl.TAG, "onParticipantUpdated " + msg.nickname + " aff: " + msg.state.affiliation +
                    " role: " + msg.state.role)

    override fun onMultiUserChatListRequested(chat: XmppMultiUserChat,
                                              args: XmppMultiUserChatEvents.MultiUserChatListRequestedEvent) =
            impl.imExecutorService.execute(MultiUserChatListRequestedRunnable(this, args, chat))


    override fun onLocalUserLeft(chat: XmppMultiUserChat,
                                 msg: XmppMultiUserChatEvents.LocalUserLeftEvent) =
            Log.d(ChatRoomApiImpl.TAG, "OnLocalUserLeft " + msg.reason)

    override fun onMultiUserChatSubjectChanged(chat: XmppMultiUserChat,
                                               msg: XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent) =
            impl.imExecutorService.execute(MultiUserChatSubjectChangedRunnable(this, msg, chat))


    override fun onMultiUserChatInvitationDeclined(chat: XmppMultiUserChat?,
                                                   msg: XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent?) =
            Log.d(ChatRoomApiImpl.TAG, "onMultiUserChatInvitationDeclined")


    override fun onParticipantSelfUpdated(chat: XmppMultiUserChat?,
                                          msg: XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent?) {
        // A null chat or message throws here, before anything is queued to the executor.
        Log.d(ChatRoomApiImpl.TAG, "onParticipantSelfUpdated Chat: " + chat!!  + " IsBanned: " + msg!!.state.isBanned +
                " IsKicked: " + msg.state.isKicked + " IsRemoved: " + msg.state.isRemoved)
        impl.imExecutorService.execute(ParticipantSelfUpdatedRunnable(this, msg, chat))
    }


    override fun onParticipantChatStateReceived(chat: XmppMultiUserChat?,
                                                msg: XmppMultiUserChatEvents.ParticipantChatStateEvent?) =
            Log.d(ChatRoomApiImpl.TAG, "onParticipantChatStateReceived")
}

/*
 * Handles an incoming multi-user-chat invitation according to the state the room cache holds for
 * this chat. First it builds the room JID: the account's conference service name is appended when
 * the room name has no '@'. If the chat is not cached, or is cached as not in a room, an unsaved
 * ChatRoom is built with the inviter as owner and creator, and it is parked in the cache under
 * INVITED. If the chat is waiting to join after a sync, the stored room is joined, marked
 * JOINED_SYNCED and saved, and it may get a local join/invite system message. Any other state is
 * only logged.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

/**
 * Takes the handler whose chatRoomApi supplies the cache, the repository and the per-account maps,
 * the SDK chat object the event arrived on, and the event itself.
 */
internal class MultiUserChatInvitationReceivedRunnable(
    private val handler: ChatRoomApiHandler,
    private val chat: XmppMultiUserChat,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent
) : Runnable {

    override fun run() {
        val services = handler.chatRoomApi.serviceForAccount
        val userAtDomainNoPort = chat.api.account.getUserAtDomain()
        val serviceName = services[userAtDomainNoPort]
        // Example: room "room1" with service "svc" becomes "room1@svc". The name is used as is if
        // it already contains '@' or if no non-blank service is mapped for this account.
        val roomAddress = msg.room.let {
            if (!it.contains('@') && !serviceName.isNullOrBlank()) "$it@$serviceName" else it
        }
        val roomJid = Jid.fromString(roomAddress)

        // A null cache item gives a null state, and the when below treats that exactly like
        // NOT_IN_CHAT_ROOM.
        val cacheItem = handler.chatRoomApi.cache.getChatRoomCacheItem(chat)
        val chatRoomCacheState = cacheItem?.state
        Log.d(
            ChatRoomApiImpl.TAG,
            "onMultiUserChatInvitationReceived State: " + chatRoomCacheState?.name + " User: " + roomJid.userAtDomain
        )

        when (chatRoomCacheState) {
            null, ChatRoomCacheState.NOT_IN_CHAT_ROOM -> {
                val xmppAccount = chat.api.account
                // A room already stored under this JID is reactivated and saved at once. This is
                // separate from the in-memory ChatRoom built next, which is not written to the
                // repository here.
                handler.chatRoomApi.chatRepo.getChatRoomByJid(roomJid)?.let {
                    it.state = ChatRoomState.ACTIVE
                    handler.chatRoomApi.chatRepo.updateChatRoom(it)
                }

                // joinTime is in milliseconds: seconds × 1000 plus the millisecond part, so 1700 s
                // and 250 ms give 1,700,250.
                val chatRoom = ChatRoom(
                    accountId = ImpsUtils.removePortFromDomain(xmppAccount.getUserAtDomain()),
                    joinTime = msg.timeStamp * 1000 + msg.millisecond,
                    modifiedOn = System.currentTimeMillis(),
                    createdOn = System.currentTimeMillis(),
                    chatId = ChatType.CHAT_ROOM.typeId,
                    chatKey = roomJid
                )
                chatRoom.state = ChatRoomState.ACTIVE

                // the inviting user becomes owner and creator of the room
                val theCreator = Participant(
                    Jid.fromString(msg.jid).userAtDomain,
                    Participant.EParticipantType.XMPP,
                    chatRoom.accountId
                )
                // The creator is added to the room's participant map under key 3, and both the
                // per-room LinkedHashMap and the ParticipantsSet are created on first use.
                handler.chatRoomApi.mapOfParticipantsPerRoom
                    .getOrPut(chatRoom.chatKey) { LinkedHashMap() }
                    .getOrPut(3) { ParticipantsSet() }
                    .add(theCreator)
                chatRoom.owners.add(theCreator)
                chatRoom.roomCreator = theCreator.remoteAddress

                // Any earlier cache entry for this JID is removed before the chat is bound to it.
                // setState and the item lookup below both depend on add having already run.
                handler.chatRoomApi.cache.remove(roomJid)
                handler.chatRoomApi.cache.add(chat, roomJid)
                handler.chatRoomApi.cache.setState(chat, ChatRoomCacheState.INVITED)
                // the room is only kept in the cache, not saved
                handler.chatRoomApi.cache.getChatRoomCacheItem(chat)?.notSavedchatRoom = chatRoom
                // In the INVITED branch this request is the only action, so a repeated invitation
                // asks for room info again without rebuilding the room.
                chat.getRoomInfo()
            }

            ChatRoomCacheState.INVITED -> {
                chat.getRoomInfo()
            }

            // Here the room was already stored by a sync. If the chat has no cache key or no
            // stored room, the branch returns without joining.
            ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC -> {
                val roomKey = handler.chatRoomApi.cache.getChatKeyByChat(chat)
                if (roomKey == null) return  // nothing more to do
                var chatRoom: ChatRoom? = roomKey.let {
                    handler.chatRoomApi.chatRepo.getChatRoomByJid(it)
                }
                if (chatRoom == null) return  // nothing more to do

                // now join the room
                chat.join(
                    false,
                    true,
                    chat.api.account.getSettings().getUsername(),
                    "",
                    handler.chatRoomApi.getLastMessageDateString(chatRoom),
                    ArrayList()
                )

                // update the cache
                handler.chatRoomApi.cache.getChatRoomCacheItem(chatRoom.chatKey)?.let {
                    // The unsaved copy left by the first branch passes its lastViewedMessage on to
                    // the stored room and is then dropped from the cache item.
                    val nsChatRoom: ChatRoom? = it.notSavedchatRoom
                    if (nsChatRoom != null) {
                        chatRoom.lastViewedMessage = nsChatRoom.lastViewedMessage
                    }
                    // remove local chatroom instance
                    it.notSavedchatRoom = null

                    // The cache moves to JOINED_SYNCED and the entity to ACTIVE only when a cache
                    // item exists for chatKey. Otherwise the room is still saved below with its
                    // previous state.
                    handler.chatRoomApi.setChatRoomState(it.chatKey, ChatRoomCacheState.JOINED_SYNCED)
                    chatRoom.state = ChatRoomState.ACTIVE
                }

                // persist changes to local instance in DB
                handler.chatRoomApi.chatRepo.updateChatRoom(chatRoom)

                // For account "user@domain", a public room gives "LOCAL_JOINED|user@domain" and
                // any other room gives "LOCAL_INVITED|user@domain".
                val eventText: String =
                    if (chatRoom.publicRoom) "LOCAL_JOINED|" + chatRoom.accountId else "LOCAL_INVITED|" + chatRoom.accountId

                var isRead = false
                // Take the first active account whose user@domain equals the room's accountId. If
                // none matches, isRead stays false.
                val xmppAccounts: Iterator<XmppAccount?> = handler.chatRoomApi.activeAccounts.iterator()
                var thisAccount: XmppAccount? = null
                while (xmppAccounts.hasNext()) {
                    val account: XmppAccount? = xmppAccounts.next()
                    if (account?.getUserAtDomain() == chatRoom.accountId) {
                        thisAccount = account
                        break
                    }
                }
                if (thisAccount != null) {
                    val joinTime = chatRoom.joinTime

                    val api = handler.chatRoomApi.joinedRoomSyncApis[thisAccount]

                    // the join message counts as read when a later message was already viewed
                    if (joinTime < (api?.getLastViewedMessageTimeInMs(chatRoom.chatKey) ?: 0L)) {
                        isRead = true
                    }
                }
                // don't add Joined message for owners or collabs
                if (!chatRoom.isUserOwner && !chatRoom.isCollab) {
                    Log.d(
                        ChatRoomApiImpl.TAG,
                        "Local message added (join room): " + chatRoom.name + " public: " + chatRoom.publicRoom
                    )
                    // One clock reading serves as the received time, the sent time and, as a
                    // decimal string, the messageId.
                    val curTimeStamp = System.currentTimeMillis()
                    val message = Message(
                        chatRoomId = chatRoom.id,
                        systemMessageType = 20,
                        message = eventText,
                        dateReceived = curTimeStamp,
                        dateSent = curTimeStamp,
                        readstate = if (isRead) MessageReadState.READ else MessageReadState.UNREAD_NOT_SWIPED,
                        messageId = curTimeStamp.toString()
                    )
                    handler.chatRoomApi.chatRepo.addMessage(message)
                }
            }
            else -> {
                // Any other cache state ignores the invitation apart from this log line.
                Log.d(
                    ChatRoomApiImpl.TAG,
                    "onMultiUserChatInvitationReceived: Received invite, but status was: $chatRoomCacheState"
                )
            }
        }
    }
}

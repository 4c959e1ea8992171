/*
 * Applies a room-state event to local storage and moves the join flow forward according to the
 * chat's cache state. An event is ignored unless the chat has a valid cached key. An empty
 * creation value means the room was left: an inactive room gets one local "left" message and goes
 * OFFLINE. Otherwise the room's fields are copied from the event, onto either the repository room
 * or the cache's unsaved room. The room is then updated, joined or accepted and saved, or declined
 * and dropped. Finally members are requested for joined, ready, non-public rooms.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinRoomStorageField
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class OnMultiUserChatRoomStateChangedRunnable(private val handler: ChatRoomApiHandler,
                                                       private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent,
                                                       private val chat: XmppMultiUserChat)
    : Runnable {

    override fun run() {
        val roomState: Xmppmultiuserchat.XmppMultiUserChatRoomState = msg.state.also { state ->
            Log.d(ChatRoomApiImpl.TAG, "onMultiUserChatRoomStateChanged: name ${state.name}| is ready ${state.isReady}| creation ${state.creation} " +
                    "|description: ${state.description} |isCreatedBySelf ${state.isCreatedBySelf} |isPersistent ${state.isPersistent} " +
                    "|public ${state.isPublic} | anonymousMode ${state.anonymousMode}| key: ${handler.chatRoomApi.cache.getChatKeyByChat(chat)}")
        }

        // Events for a chat with no cached or no valid key are ignored.
        val jid: Jid = handler.chatRoomApi.cache.getChatKeyByChat(chat)?.takeIf { it !is InvalidJid } ?: return
        // This is null for rooms not yet saved; the branch below may replace it with the cache's
        // unsaved copy.
        var chatRoom: ChatRoom? = handler.chatRoomApi.chatRepo.getChatRoomByJid(jid)
        if (roomState.creation.isEmpty()) {
            // empty creation: the room was left
            if (chatRoom != null) {
                // An active room is left untouched, and only inactive rooms get the message and
                // the OFFLINE state.
                if (!handler.chatRoomApi.isChatRoomActive(jid)) {
                    // The text works as a marker checked against the last message, so repeated
                    // leave events add only one such message.
                    val localMessage = "LOCAL_LEFT|${chatRoom.accountId}"
                    val lastMessage = handler.chatRoomApi.chatRepo.getLastMessageForChatRoom(chatRoom.id).blockingGet()
                    if (lastMessage?.text != localMessage) {
                        Log.d(ChatRoomApiImpl.TAG, "onMultiUserChatRoomStateChanged: Local message added (left room): ${chatRoom.name} public: ${chatRoom.publicRoom}")
                        val currentTime = System.currentTimeMillis()
                        // The uuid and both timestamps all come from the same millisecond value.
                        val message = Message(
                                roomId = chatRoom.id,
                                state = 20,
                                timestamp = currentTime,
                                timestampDelivery = currentTime,
                                text = localMessage,
                                uuid = currentTime.toString(),
                                readState = MessageReadState.UNREAD_NOT_SWIPED
                        )

                        handler.chatRoomApi.chatRepo.addMessage(message)
                    }
                    Log.d(ChatRoomApiImpl.TAG, "onMultiUserChatRoomStateChanged: User left -> [${chatRoom.name}] goes OFFLINE")
                    chatRoom.state = ChatRoomState.OFFLINE
                    handler.chatRoomApi.chatRepo.updateChatRoom(chatRoom)
                }
            }
            // The method returns after a leave event whether or not a stored room was found.
            return
        }

        // room ready, update local room info first
        handler.chatRoomApi.updateLocalRoomInfo(jid, roomState)
        // This is captured before chatRoom may be swapped for the unsaved copy, so it still says
        // whether the room is in the repository and later decides update versus add.
        val isExisting = chatRoom != null
        var itemCache = handler.chatRoomApi.cache.getChatRoomCacheItem(jid)

        itemCache?.isPublic = msg.state.isPublic

        // The cached unsaved room is used only when the repository has none and the item is
        // INVITED or one of the two waiting states. Joined states with no stored room keep null
        // and skip all processing.
        if (chatRoom == null && itemCache?.let { item ->
                    arrayListOf(ChatRoomCacheState.INVITED,
                            ChatRoomCacheState.WAITING_TO_JOIN,
                            ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC).contains(item.state)
                } == true) {
            chatRoom = itemCache?.notSavedchatRoom
        }

        if (chatRoom != null) {
            Log.d(ChatRoomApiImpl.TAG, "Room Info name| old ${chatRoom.name} | new ${roomState.name}")
            // An empty name keeps the old name, and the sync storage name is only updated for the
            // two joined states.
            if (roomState.name.isNotEmpty()) {
                chatRoom.name = roomState.name
                val states = listOf(ChatRoomCacheState.JOINED_SYNCED,
                        ChatRoomCacheState.JOINED_WAITING_FOR_SYNC)
                if (states.contains(itemCache?.state)) {
                    handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]?.updateField(chatRoom.chatKey to (JoinRoomStorageField.ROOM_NAME to roomState.name))
                }
            }
            chatRoom.description = roomState.description
            chatRoom.publicRoom = roomState.isPublic
            // For example, mode 1 becomes SEMI_ANONYMOUS, while an unlisted value such as 5 falls
            // back to NON_ANONYMOUS.
            chatRoom.anonymousMode = when (roomState.anonymousMode) {
                0 -> ChatRoomAnonymousMode.NON_ANONYMOUS
                1 -> ChatRoomAnonymousMode.SEMI_ANONYMOUS
                2 -> ChatRoomAnonymousMode.FULL_ANONYMOUS
                else -> ChatRoomAnonymousMode.NON_ANONYMOUS
            }
            // A subject of a single space is stored as an empty topic.
            chatRoom.topic = if (roomState.subject == " ") "" else roomState.subject
            chatRoom.isOpen = roomState.isOpen
            chatRoom.isModerated = roomState.isModerated

            Log.d(ChatRoomApiImpl.TAG, "onMultiUserChatRoomStateChanged [${msg.state.name}] -> ${itemCache?.state!!}")

            when (itemCache.state) {
                ChatRoomCacheState.JOINED_NOT_SYNCABLE -> TODO()
                ChatRoomCacheState.JOINED_SYNCED -> {
                    // A non-persistent, non-collab room returns here, so no save and no member
                    // request happen.
                    if (roomState.isPersistent || itemCache.isCollab) {
                        handler.chatRoomApi.chatRepo.updateChatRoom(chatRoom)
                    }
                    else {
                        return
                    }
                }
                ChatRoomCacheState.INVITED,
                ChatRoomCacheState.WAITING_TO_JOIN -> {
                    val isCollab = itemCache.isCollab
                    // if we don't want to store this room in db, dont
                    if (!roomState.isPersistent && !isCollab) {
                        chat.decline("")
                        handler.chatRoomApi.cache.remove(chat)
                        return
                    }
                    // Joined rooms are queued here and sent to the sync API in one batch once no
                    // chat is still waiting to join.
                    handler.chatRoomApi.joinedRoomsToSync.add(JoinedRoomData(chatRoom.chatKey, chatRoom.roomCreator, chatRoom.joinTimeInSec, chatRoom.joinTimeInSec))
                    // A WAITING_TO_JOIN room is joined, while an INVITED room accepts its
                    // invitation; both pass the last message date string.
                    if (itemCache.state == ChatRoomCacheState.WAITING_TO_JOIN) {
                        Log.d(ChatRoomApiImpl.TAG, "Joining room ${chatRoom.chatKey} with string: ${handler.chatRoomApi.getLastMessageDateString(chatRoom)}")
                        chat.join(false, true, chat.api.account.settings.username, "",
                                handler.chatRoomApi.getLastMessageDateString(chatRoom),
                                ArrayList())
                    } else {
                        Log.d(ChatRoomApiImpl.TAG, "Accepting join: ${chatRoom.name}")
                        chat.accept(chat.api.account.settings.username,
                                handler.chatRoomApi.getLastMessageDateString(chatRoom),
                                ArrayList())
                    }
                    // after joining, save the room to DB directly
                    handler.chatRoomApi.chatRepo.addChatRoom(chatRoom).blockingGet()
                    handler.chatRoomApi.cache.getChatRoomCacheItem(chatRoom.chatKey)?.notSavedchatRoom = null
                    handler.chatRoomApi.setChatRoomState(chatRoom.chatKey, ChatRoomCacheState.JOINED_SYNCED)
                    // For example, with three rooms waiting, the queue is flushed and cleared only
                    // by the event for the last one.
                    if (!handler.chatRoomApi.cache.hasWaitingToJoinChats()) {
                        handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]?.addJoinedRooms(handler.chatRoomApi.joinedRoomsToSync)
                        handler.chatRoomApi.joinedRoomsToSync.clear()
                    }
                }
                ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC -> {
                    val isCollab = itemCache.isCollab

                    // A persistent or collab room is joined and kept; otherwise its cache entry is
                    // removed and any stored room goes OFFLINE.
                    if (roomState.isPersistent || isCollab) {
                        chat.join(false, true, chat.api.account.settings.username, "",
                                handler.chatRoomApi.getLastMessageDateString(chatRoom),
                                ArrayList())
                        val chatCache = handler.chatRoomApi.cache.getChatRoomCacheItem(chatRoom.chatKey)
                        if (chatCache != null) {
                            chatCache.notSavedchatRoom?.let {
                                // This keeps the last viewed message from the unsaved copy before
                                // that copy is dropped.
                                chatRoom.lastViewedMessage = it.lastViewedMessage
                            }
                            chatCache.notSavedchatRoom = null
                            handler.chatRoomApi.setChatRoomState(chatCache.chatKey, ChatRoomCacheState.JOINED_SYNCED)
                            chatRoom.state = ChatRoomState.ACTIVE
                        }

                        // A room already in the repository is updated, and one taken from the
                        // cache is inserted.
                        if (isExisting) {
                            handler.chatRoomApi.chatRepo.updateChatRoom(chatRoom)
                        } else {
                            handler.chatRoomApi.chatRepo.addChatRoom(chatRoom).blockingGet()
                        }
                    } else {
                        handler.chatRoomApi.cache.remove(itemCache.xmppChat)
                        if (isExisting) {
                            Log.d(ChatRoomApiImpl.TAG, "onMultiUserChatRoomStateChanged: WAITING_TO_JOIN_FROM_SYNC [${chatRoom.name}] goes OFFLINE")
                            chatRoom.state = ChatRoomState.OFFLINE
                            handler.chatRoomApi.chatRepo.updateChatRoom(chatRoom)
                        }
                    }
                }
                else -> {
                }
            }

            Log.d(ChatRoomApiImpl.TAG, "room info updating chat room| name: ${chatRoom.name} jid:${chatRoom.chatKey} desc:${chatRoom.description}")
            Log.d(ChatRoomApiImpl.TAG, "room info 2 room| time string: ${roomState.creation} time: ${chatRoom.creationTime}")
            // request room members for joined, non-public rooms
            if (itemCache?.state == ChatRoomCacheState.JOINED_SYNCED && roomState.isReady) {
                if (!msg.state.isPublic)
                    handler.chatRoomApi.requestMemberList(chat, chatRoom.chatKey)
            }
        }
    }
}

/*
 * Finishes setup of a chat room when the chat library reports that its multi-user chat is ready,
 * then marks the room ready in the cache. Extra work happens only when the cache has no valid key
 * for this chat and its item is JOINED_WAITING_FOR_SYNC with an unsaved room. In that case the
 * event's room JID becomes the key, uninvited members are invited and the topic is set. The room
 * is also recorded for joined-room sync, saved, and its member list is requested.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class OnMultiUserChatReadyRunnable(
        private val handler: ChatRoomApiHandler,
        private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent,
        private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        Log.d(ChatRoomApiImpl.TAG, "onMultiUserChatReady: isNewRoom: ${msg.isNewRoom} ; room: ${msg.roomJid}")
        val chatKey = Jid.fromString(msg.roomJid)

        // a room created locally has no chat key yet; assign it and save the room once it is ready
        if (handler.chatRoomApi.cache.getChatKeyByChat(chat) is InvalidJid) {
            handler.chatRoomApi.cache.getChatRoomCacheItem(chat)?.let { cacheItem ->
                if (cacheItem.state == ChatRoomCacheState.JOINED_WAITING_FOR_SYNC) {
                    cacheItem.notSavedchatRoom?.let { chatRoom ->
                        chatRoom.chatKey = chatKey
                        handler.chatRoomApi.inviteUninvited(chatRoom, chat)
                        // set the room topic
                        chat.changeSubject(chatRoom.topic)

                        // The inviter falls back to an empty string when there is no first owner
                        // or it has no remote address.
                        handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]?.addJoinedRoom(JoinedRoomData(jid = chatKey, inviter = chatRoom.owners.first?.remoteAddress
                                ?: "", joinTime = chatRoom.joinTimeInSec, tag = chatRoom.name))
                        // The save blocks until done, so the cache item is only switched to the
                        // key after the room is in the repository.
                        handler.chatRoomApi.chatRepo.addChatRoom(chatRoom).blockingGet()
                        cacheItem.chatKey = chatKey
                        // Clearing the unsaved copy marks the room as persisted, so later events
                        // use the repository room instead of this one.
                        cacheItem.notSavedchatRoom = null
                        handler.chatRoomApi.requestMemberList(chat, chatRoom.chatKey)
                    }
                }
            }
        }

        // This runs on every ready event, whether or not the setup branch above ran.
        handler.chatRoomApi.cache.setReady(chatKey)
    }

}

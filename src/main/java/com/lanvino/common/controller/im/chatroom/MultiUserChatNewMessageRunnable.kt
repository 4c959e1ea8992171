/*
 * Stores one incoming room message for the room this chat is cached under. The time is built from
 * seconds and milliseconds, and a nickname without '@' gets the account's domain added. An ID
 * found in alreadySavedMessages is skipped once and removed from that set. Otherwise the read
 * state comes from the account's joined-room sync API. Our own echoed messages are stored read
 * with system type 2, and all others get 10, 11 or 12 depending on read and collab.
 */
package com.lanvino.common.controller.im.chatroom

import android.text.TextUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class MultiUserChatNewMessageRunnable(
    private val handler: ChatRoomApiHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        // Example: 1700 s and 250 ms give 1,700,250 ms.
        val timestamp: Long = msg.timestamp.times(1000).plus(msg.millisecond)
        val chatRoomKey = handler.chatRoomApi.cache.getChatKeyByChat(chat)

        chatRoomKey?.let { roomJid ->
            val username = chat.api.account.getSettings().getUsername()
            val domain = chat.api.account.getSettings().getDomain()
            // Example: nickname "bob" with account domain "d" becomes "bob@d". The domain comes
            // from the account settings, not from the room.
            val remoteNickname = msg.nickname.let {
                if (!it.contains("@")) {
                    "$it@$domain"
                } else it
            }

            Log.d(
                ChatRoomApiImpl.TAG,
                "onMultiUserChatNewMessage: " + roomJid +
                        " remoteAddress: " + remoteNickname +
                        " nickname: " + msg.nickname
            )

            // Each stored ID suppresses only one arrival, because it is removed on match and a
            // later delivery with the same ID is stored.
            if (handler.chatRoomApi.alreadySavedMessages.contains(msg.messageId)) {
                handler.chatRoomApi.alreadySavedMessages.remove(msg.messageId)
                return  // nothing more to do
            }

            // If no room is stored under the key, the message is dropped without logging.
            handler.chatRoomApi.chatRepo.getChatRoomByJid(roomJid)?.let { chatRoom ->
                Log.d(
                    ChatRoomApiImpl.TAG,
                    "onMultiUserChatNewMessage: Plain text -> '" +
                            msg.plain.firstOrNull() + "*' adding message..."
                )

                // determine if message should be marked read
                val collab = handler.chatRoomApi.cache.isCollab(roomJid)

                var read = false
                val joinedRoomSyncApi =
                    handler.chatRoomApi.joinedRoomSyncApis[chat.api.account]
                // With no sync API for this account, read stays false.
                if (joinedRoomSyncApi != null) {
                    val apiLastViewedMessageId = joinedRoomSyncApi.getMessageIdOfLastViewedMessage(roomJid)
                    // An exact match with the last viewed ID also marks everything in the room up
                    // to this timestamp as read. Otherwise the sync API decides from the
                    // timestamp.
                    if (apiLastViewedMessageId == msg.messageId) {
                        read = true

                        // update last viewed message
                        handler.chatRoomApi.markMessagesReadUpToTimeForChatRoom(chatRoom.id, timestamp)
                    } else {
                        read = joinedRoomSyncApi.isAlreadyRead(roomJid, timestamp)
                    }
                }
                // The mapping is: read gives 11, unread in a collab room gives 12, and any other
                // unread message gives 10. This value is used only for messages that are not our
                // own echo.
                var systemType = 10
                if (read) {
                    systemType = 11
                } else if (!read && collab) {
                    systemType = 12
                }

                // The echo test matches only the bare username or username@domain with the
                // account's domain, so a nickname whose domain differs counts as a remote sender.
                val message =
                    if (TextUtils.equals(remoteNickname, username) || TextUtils.equals(remoteNickname, "$username@$domain")) {
                        // then this is just an echo of our own message; mark message read and display as-is
                        Message(
                            chatRoomId = chatRoom.id,
                            systemMessageType = 2,
                            messageType = if (collab) ChatType.GROUPCHAT_COLLAB else ChatType.CHAT_ROOM,
                            message = msg.plain,
                            dateReceived = timestamp,
                            dateSent = timestamp,
                            readstate = MessageReadState.READ,
                            messageId = msg.messageId,
                            remoteAddress = remoteNickname
                        )
                    } else {
                        Message(
                            chatRoomId = chatRoom.id,
                            systemMessageType = systemType,
                            messageType = if (collab) ChatType.GROUPCHAT_COLLAB else ChatType.CHAT_ROOM,
                            message = msg.plain,
                            dateReceived = timestamp,
                            dateSent = timestamp,
                            readstate = if (read) MessageReadState.READ else MessageReadState.UNREAD_NOT_SWIPED,
                            messageId = msg.messageId,
                            remoteAddress = remoteNickname
                        )
                    }
                // Both branches are saved here, echoes included.
                handler.chatRoomApi.chatRepo.addMessage(message)

                Log.d(
                    ChatRoomApiImpl.TAG,
                    "onMultiUserChatNewMessage: Plain text -> '" + msg.plain.firstOrNull() + "*' added!"
                )
            }
        }
    }
}

/*
 * Handles the reply to a room list request for the room this chat is cached under. Each JID in the
 * reply becomes an XMPP participant keyed with the room's accountId. Only for list type 4 on a
 * non-public room does that set replace the room's members. The room is then saved. Nothing
 * happens if the chat has no cache key or no stored room.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat

internal class MultiUserChatListRequestedRunnable(
    private val handler: ChatRoomApiHandler,
    private val args: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatListRequestedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        Log.d(ChatRoomApiImpl.TAG, "onMultiUserChatListRequested type: " + args.xmppMultiUserChatListType)

        val key = handler.chatRoomApi.cache.getChatKeyByChat(chat)

        key?.let {  jid ->
            Log.d(ChatRoomApiImpl.TAG, "Room: ${jid}; type: ${args.xmppMultiUserChatListType}")

            val chatRoom: ChatRoom? = jid.let {
                handler.chatRoomApi.chatRepo.getChatRoomByJid(it)
            }

            chatRoom?.let { chatroomObj ->
                val participantsSet = ParticipantsSet()

                // get JIDs and store them in one of the lists
                args.getConfigurationsListItemsList().forEach { item ->
                    participantsSet.add(
                        Participant(
                            BuddyKeyUtils.getNewBuddyKey(
                                Participant.EParticipantType.XMPP,
                                chatroomObj.accountId,
                                item.jid
                            )
                        )
                    )
                }

                // Members (list type 4); only private rooms take their members from this list
                if (args.xmppMultiUserChatListType == 4 && !chatroomObj.publicRoom) {
                    // Clearing first makes this an exact replacement: members missing from the
                    // reply are dropped, and an empty reply empties the list.
                    chatroomObj.members.clear()
                    chatroomObj.members.addAll(participantsSet)
                }

                // The save runs for every list type, including the ones that change nothing.
                handler.chatRoomApi.chatRepo.updateChatRoom(chatroomObj)
            }
        }
    }
}

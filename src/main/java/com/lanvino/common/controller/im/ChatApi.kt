/*
 * Sends one message to each participant in turn, all with one shared timestamp. XMPP goes straight
 * to the XMPP chats, found or added by account and remote address. Every other type is only
 * stored: the chat is looked up by buddy key, type and account, created when missing, and the
 * message is added as already read with a fresh random external id.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.ParticipantsSet

import java.util.UUID

class ChatApi(private val chatRepo: ChatRepo) : IChatApi {

	/**
	 * Must be set before use; reading it earlier throws UninitializedPropertyAccessException.
	 */
	override lateinit var chatRoomApi: ChatRoomApi

	/**
	 * Sends [message] to each participant over XMPP through [BriaGraph.xmppChats]; other types are only stored as
	 * sending (status 1), as no service sends them. The one-to-one chat is created when there is none yet.
	 */
	override fun sendMessage(participants: ParticipantsSet, message: String, chatType: ChatType, xmppThreadId: String) {
		val now = System.currentTimeMillis()
		participants.forEach { participant ->
			if (chatType == ChatType.XMPP) {
				BriaGraph.xmppChats.run { sendMessage(getOrAddChat(participant.accountId, participant.remoteAddress), message, xmppThreadId) }
				// Skips only this participant; the loop goes on with the next one.
				return@forEach
			}
			// blockingGet runs the lookup on the calling thread.
			val chat = chatRepo.getChatByRemoteAddressAndType(participant.buddyKey, chatType, participant.accountId).blockingGet()
				?: ChatData(0, chatType, hashSetOf(Jid.fromString(participant.remoteAddress)), participant.accountId, now, "")
					.also { chatRepo.addChat(it) }
			// A random UUID gives every stored copy its own external id, even for the same text.
			chatRepo.addMessage(Message(chatId = chat.id, chatType = chatType, status = 1, creationTime = now, modificationTime = now,
				text = message, externalId = UUID.randomUUID().toString(), readState = MessageReadState.READ,
				remoteAddress = participant.remoteAddress, xmppThreadId = xmppThreadId))
		}
	}
}

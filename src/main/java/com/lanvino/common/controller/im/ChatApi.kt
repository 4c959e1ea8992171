package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.im.ParticipantsSet

import java.util.UUID

class ChatApi(private val chatRepo: ChatRepo) : IChatApi {

	override lateinit var chatRoomApi: ChatRoomApi

	/**
	 * Stores [message] as sending (status 1) in the one-to-one chat with each participant, the
	 * chat created when there is none yet.
	 */
	override fun sendMessage(participants: ParticipantsSet, message: String, chatType: ChatType, xmppThreadId: String) {
		val now = System.currentTimeMillis()
		participants.forEach { participant ->
			val chat = chatRepo.getChatByRemoteAddressAndType(participant.buddyKey, chatType, participant.accountId).blockingGet()
				?: ChatData(0, chatType, hashSetOf(Jid.fromString(participant.remoteAddress)), participant.accountId, now, "")
					.also { chatRepo.addChat(it) }
			chatRepo.addMessage(Message(chatId = chat.id, chatType = chatType, status = 1, creationTime = now, modificationTime = now,
				text = message, externalId = UUID.randomUUID().toString(), readState = MessageReadState.READ,
				remoteAddress = participant.remoteAddress, xmppThreadId = xmppThreadId))
		}
	}
}

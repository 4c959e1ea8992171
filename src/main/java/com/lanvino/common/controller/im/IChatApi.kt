/*
 * Outgoing chat sending, one call per message for all participants, plus the room API.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.util.im.ParticipantsSet

/** Sending of chat messages; rooms through [chatRoomApi]. */
interface IChatApi {
	val chatRoomApi: ChatRoomApi

	/**
	 * xmppThreadId is passed on with the message.
	 */
	fun sendMessage(participants: ParticipantsSet, message: String, chatType: ChatType, xmppThreadId: String)
}

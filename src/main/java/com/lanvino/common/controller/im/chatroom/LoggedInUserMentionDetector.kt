/*
 * Reports whether an incoming room message names the room's own account, by matching its text with
 * a case-insensitive regex built from accountId.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message

object LoggedInUserMentionDetector {

	/** Whether [message], received in [chatRoom], names the room's account as "@user" or "@user@domain". */
	fun isLoggedInUserMentioned(message: Message, chatRoom: ChatRoom): Boolean {
		if (!message.isIncoming) return false
		val text = message.text ?: return false
		val user = ImpsUtils.removeDomainFromAddress(chatRoom.accountId)
		// The escaped user needs a word boundary after it, or after the optional "@" plus
		// accountId's part after '@', so "@bob" is not found inside "@bobby".
		return Regex("@" + Regex.escape(user) + "(@" + Regex.escape(chatRoom.accountId.substringAfter('@')) + ")?\\b",
				RegexOption.IGNORE_CASE).containsMatchIn(text)
	}
}

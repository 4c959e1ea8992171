package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/**
 * What the remote sync of messages needs from the message store. [getChatRepo] is a function
 * here: Kotlin callers of [IImData] read it as the property `chatRepo`.
 */
interface RsImData {

	fun getChatRepo(): ChatRepo

	/** The accounts whose messages are synced, each as `Type|user@domain`. */
	fun updateSyncableAccounts(accounts: Set<String>)

	/** Replaces all stored messages of [conversation] by [messages]. */
	fun replaceMessages(conversation: ImConversationData, messages: List<InstantMessageData>)

	fun setRemoteSyncUnreadMessagesCount(conversationId: Long, count: Int)

	/** The unread count the sync server last gave for the conversation, or null. */
	fun getRemoteSyncUnreadMessagesCount(conversationId: Long): Int?

	fun getMessageByExternalId(externalId: String): InstantMessageData?

	fun getUnreadMessagesForConversation(conversationId: Long): List<InstantMessageData>

	fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int

	fun getConversationById(conversationId: Long): ImConversationData?

	fun getConversationByRemoteKeyAndType(remoteKey: String, sessionType: Int): ImConversationData?

	fun addConversation(conversation: ImConversationData)

	fun updateConversation(conversation: ImConversationData)

	fun addMessage(im: InstantMessageData)

	fun addMessage(im: InstantMessageData, internalConversationId: String)

	fun addMessages(listIm: List<InstantMessageData?>)

	fun updateMessage(im: InstantMessageData)

	fun removeMessage(im: InstantMessageData)

	fun removeBulkMessages(listIm: List<InstantMessageData?>)

	fun removeMessages(conversation: ImConversationData, shouldSync: Boolean)

	fun markMessagesRead(conversationData: ImConversationData)

	fun markMessagesRead(listIm: List<InstantMessageData?>)
}

/*
 * Declares the storage contract for chat: queries and counters over conversations and instant
 * messages, add, update and remove calls for both, and RxJava observables named for each kind of
 * change. Callers read state through the getters, change it through the mutating calls, and
 * subscribe to the observables to learn about changes. Conversations are looked up by Long id, by
 * participants, or by a remote key plus session type, but some message calls take a String
 * conversation id.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

import io.reactivex.Observable
import io.reactivex.Single

interface IImData {

	val observableOnListMessagesAdded: Observable<List<InstantMessageData>>

	val observableOnListMessagesRemoved: Observable<List<InstantMessageData>>

	val observableOnListMessagesReplaced: Observable<List<InstantMessageData>>

	val observableOnListMessageUpdated: Observable<List<InstantMessageData>>

	val observableOnCounterChanged: Observable<List<InstantMessageData>>

	val observableOnMessagesRead: Observable<List<InstantMessageData>>

	/**
	 * Unlike the other conversation streams, this one is typed to carry a nullable conversation,
	 * so subscribers must handle null.
	 */
	val observableOnConversationAdded: Observable<ImConversationData?>

	val observableOnConversationUpdated: Observable<ImConversationData>

	val observableOnConversationRemove: Observable<ImConversationData>

	val observableOnListConversationsAdded: Observable<ArrayList<ImConversationData>>

	val observableOnConversationMarkRead: Observable<ImConversationData>

	val observableOnDataChanged: Observable<Any>

	val unreadMessages: List<InstantMessageData>

	fun getUnreadMessagesForConversation(conversationId: Long): List<InstantMessageData>

	val numberOfUnreadMessages: Int

	fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int

	val numberOfChatsWithUnreadMessages: Int

	val numberOfUnreadIMs: Int

	val numberOfUnreadSMSs: Int

	val numberOfUnreadCollabMessages: Int

	fun getAllGroupChatConversations(accountId: String): List<ImConversationData?>

	fun getAllConversations(): List<ImConversationData?>

	/**
	 * Pages through one conversation: offset is how many messages to skip and numberOfMessages is
	 * how many to return, so offset 20 with 10 asks for the third batch of ten. Entries may be
	 * null.
	 */
	fun getNMessageWithOffsetForConversation(conversationId: Long, offset: Int, numberOfMessages: Int): List<InstantMessageData?>

	val allImConversationsByModTime: List<ImConversationData?>

	val allSmsConversationsByModTime: List<ImConversationData?>

	fun getConversationByParticipants(participants: String): ImConversationData?

	fun getConversationById(conversationId: Long): ImConversationData?

	fun getConversationByRemoteKeyAndType(remoteKey: String, sessionType: Int): ImConversationData?

	fun addConversation(conversation: ImConversationData)

	fun addConversationBlocking(conversation: ImConversationData)

	fun addConversations(listConversations: List<ImConversationData?>)

	fun updateConversation(conversation: ImConversationData)

	fun removeConversation(conversation: ImConversationData)

	fun getMessageById(id: Long): InstantMessageData?

	fun getMessageByExternalId(externalId: String): InstantMessageData?

	val lastAddedMessage: InstantMessageData?

	fun getLastMessageForConversation(conversationId: Long): InstantMessageData?

	fun addMessage(im: InstantMessageData)

	/**
	 * This overload takes the conversation id as a String, while conversation lookups use Long
	 * ids.
	 */
	fun addMessage(im: InstantMessageData, internalConversationId: String)

	fun addMessages(listIm: List<InstantMessageData?>)

	fun addMessages(listIm: List<InstantMessageData?>, conversationId: String)

	fun updateMessage(im: InstantMessageData)

	fun updateMessages(listIm: List<InstantMessageData?>)

	fun removeMessage(im: InstantMessageData)

	fun removeBulkMessages(listIm: List<InstantMessageData?>)

	fun removeMessages(conversation: ImConversationData, shouldSync: Boolean)

	/**
	 * There are three ways to mark messages read: by a conversation object, by a conversation id,
	 * or by an explicit list of messages.
	 */
	fun markMessagesRead(conversationData: ImConversationData)

	fun markMessagesRead(conversationId: Long)

	fun markMessagesRead(listIm: List<InstantMessageData?>)

	val chatRepo: ChatRepo

	/**
	 * Returns a Single, so the count arrives only on subscription, as one value or an error.
	 */
	fun getTotalNumberOfMessages(): Single<Int>

	val unreadNotSwipedMessagesRx: Single<List<InstantMessageData>>

	fun getUnfinishedFileTransfers(): List<InstantMessageData?>
	fun setupConvert()

	fun messagesConverted()

	fun conversationsConverted()

	fun areConversationsConverted(): Boolean
}

/*
 * Each call exists twice, once for ImConversationData with InstantMessageData and once for
 * ChatData with Message, so either storage form can reach the remote store. ImData calls
 * syncNewMessage, updateMessage and updateImConversation.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.remotesync.RemoteSyncKey

/** The remote store that the message store sends its new and changed messages and conversations to. */
interface IImRemoteStorage {
	fun fetchConversations(offset: Int, key: RemoteSyncKey)
	fun fetchConversations(listOfConversations: ArrayList<ImConversationData>)
	fun fetchChats(listOfChats: ArrayList<ChatData>)
	fun fetchRangeRevision(conversation: ImConversationData, offset: Int, numberOfMessages: Int)
	fun fetchRangeRevision(conversation: ChatData, offset: Int, numberOfMessages: Int)
	fun getMessageCount(account: Account)
	fun syncNewMessage(conversation: ImConversationData, im: InstantMessageData)
	fun syncNewMessage(conversation: ChatData, im: Message)
	fun syncNewMessages(listOfMessages: List<InstantMessageData>)
	fun syncNewMessagesNew(listOfMessages: List<Message>)
	/**
	 * Both may be null; ImData passes the conversation lookup's result, which is null for an
	 * unknown id.
	 */
	fun updateMessage(conversation: ImConversationData?, im: InstantMessageData?)
	fun updateMessage(conversation: ChatData?, im: Message?)
	/**
	 * ImData calls this when a synced conversation is read or has been marked deleted.
	 */
	fun updateImConversation(conversation: ImConversationData)
	fun updateImConversation(conversation: ChatData)
}

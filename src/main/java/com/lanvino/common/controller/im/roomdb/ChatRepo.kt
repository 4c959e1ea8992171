package com.lanvino.common.controller.im.roomdb

import android.content.Context

import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.v2.Jid

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.ConcurrentHashMap

/**
 * The chat store: messages, one-to-one chats and chat rooms in one database. Every write of
 * messages emits on [dataChangedObservable]; writes return at once (the Singles are already done).
 */
class ChatRepo(context: Context) {

	private val database = ChatDatabase.create(context)
	private val messageDao = database.messageDao()
	private val chatDao = database.chatDao()

	private val roomInfos = ConcurrentHashMap<Jid, LocalRoomInfo>()

	private val dataChanged = PublishSubject.create<Int>().toSerialized()
	private val roomAdded = PublishSubject.create<List<ChatRoom>>().toSerialized()
	private val roomDeleted = PublishSubject.create<List<ChatRoom>>().toSerialized()

	/** Emits the number of messages written or deleted. */
	val dataChangedObservable: Observable<Int> = dataChanged
	val onRoomAddedObservable: Observable<List<ChatRoom>> = roomAdded
	val onRoomDeletedObservable: Observable<List<ChatRoom>> = roomDeleted

	private fun changed(count: Int) = count.also { dataChanged.onNext(it) }

	// messages

	/**
	 * Stores [message] and gives its new id (-1 when a row with that id exists). A one-to-one or
	 * group chat takes the message's time as its own when that is later.
	 */
	fun addMessage(message: Message): Long {
		val id = messageDao.insertMessage(message) ?: -1
		if (id > 0) message.id = id
		if (message.chatType != ChatType.CHAT_ROOM && message.chatType != ChatType.GROUPCHAT_COLLAB) {
			chatDao.touchChat(message.chatId, message.modificationTime)
		}
		changed(1)
		return id
	}

	/** Stores [message] in the chat whose key is [remoteAddress]; -1 when there is no such chat. */
	fun addMessage(message: Message, remoteAddress: String): Long {
		val chat = getChatByRemoteAddress(remoteAddress) ?: return -1
		message.chatId = chat.id
		message.chatType = chat.type
		return addMessage(message)
	}

	fun addMessages(messages: List<Message>) = messages.forEach { addMessage(it) }

	fun updateMessages(messages: List<Message>) = changed(messageDao.updateMessages(messages))

	/** Sets only the status, so a concurrent write of the message's other columns (the sync's server id) stays. */
	fun updateMessageStatus(externalId: String, status: Int) = changed(messageDao.updateStatus(externalId, status))

	fun deleteMessages(messages: List<Message>) = changed(messageDao.deleteMessages(messages))

	fun getMessageById(id: Long): Maybe<Message> = messageDao.getMessageById(id)

	fun getMessageByExternalId(externalId: String): Message? = messageDao.getMessageByExternalId(externalId)

	fun getAllMessagesForChat(chatId: Long) = messageDao.getAllMessagesForChat(chatId)

	fun getMessagesForChat(chatId: Long, type: ChatType) = messageDao.getMessagesForChat(chatId, type.typeId)

	/** Newest first: [offset] 0 is the latest message. */
	fun getNMessageWithOffsetForChat(chatId: Long, type: ChatType, offset: Int, count: Int) =
		messageDao.getNMessageWithOffsetForChat(chatId, type.typeId, offset, count)

	fun getLastMessageForChat(chatId: Long, type: ChatType) = messageDao.getLastMessageForChat(chatId, type.typeId)

	fun getLastMessageForChatRoom(chatRoomId: Long) = getLastMessageForChat(chatRoomId, ChatType.CHAT_ROOM)

	fun getUnreadMessagesForChat(chatId: Long, type: ChatType) =
		messageDao.getUnreadMessagesForChatUpToTime(chatId, type.typeId, Long.MAX_VALUE)

	fun getUnreadMessagesForChatRoom(chatRoomId: Long) = getUnreadMessagesForChat(chatRoomId, ChatType.CHAT_ROOM)

	fun getNumberOfUnreadMessagesForChat(chatId: Long, type: ChatType) = getUnreadMessagesForChat(chatId, type).blockingGet().size

	/** Unread messages of every chat room. */
	val unreadMessagesAllChatRooms: Single<List<Message>>
		get() = Single.fromCallable { chatDao.getAllChatRooms().flatMap { getUnreadMessagesForChatRoom(it.id).blockingGet() } }

	fun getNumberOfMessages() = messageDao.getNumberOfMessages()

	fun getNumberOfUnreadMessages() = messageDao.getNumberOfUnreadMessages()

	fun getUnfinishedFileTransfers() = messageDao.getUnfinishedFileTransfers()

	fun markRead(messages: List<Message>) {
		messageDao.markRead(messages.map { it.id })
		changed(messages.size)
	}

	fun markReadChat(chatId: Long, type: ChatType) = changed(messageDao.markReadChat(chatId, type.typeId))

	// one-to-one and group chats

	fun getAllChats(): List<ChatData> = chatDao.getAllChats()

	fun getChatByRemoteAddress(remoteAddress: String): ChatData? = chatDao.getChatByRemoteAddress(remoteAddress)

	fun getChatById(id: Long): Maybe<ChatData> = Maybe.fromCallable { chatDao.getChat(id) }

	fun getChatByRemoteAddressAndType(remoteAddress: String, type: ChatType, accountId: String): Maybe<ChatData> =
		Maybe.fromCallable { chatDao.getChatByRemoteAddress(remoteAddress, type.typeId, accountId) }

	/** Stores [chat] and gives its new id. */
	fun addChat(chat: ChatData): Single<Long> {
		chat.id = chatDao.insertChat(chat)
		return Single.just(chat.id)
	}

	fun updateChat(chat: ChatData) = chatDao.updateChat(chat)

	/** Deletes [chat] with its messages. */
	fun deleteChat(chat: ChatData) {
		messageDao.deleteMessagesForChat(chat.id, chat.type.typeId)
		chatDao.deleteChat(chat)
		changed(1)
	}

	// chat rooms

	fun getAllChatRooms(): Single<List<ChatRoom>> = Single.fromCallable { chatDao.getAllChatRooms() }

	fun getChatRoom(id: Long): ChatRoom? = chatDao.getChatRoom(id)

	fun getChatRoomByJid(jid: Jid): ChatRoom? = chatDao.getAllChatRooms().find { it.hasSameChatKey(jid) }

	/** Stores [chatRoom] and gives its new id. */
	fun addChatRoom(chatRoom: ChatRoom): Single<Long> {
		chatRoom.id = chatDao.insertChatRoom(chatRoom)
		roomAdded.onNext(listOf(chatRoom))
		return Single.just(chatRoom.id)
	}

	fun updateChatRoom(chatRoom: ChatRoom) = chatDao.updateChatRoom(chatRoom)

	/** Deletes [chatRoom] with its messages. */
	fun deleteChatRoom(chatRoom: ChatRoom) {
		messageDao.deleteAllMessagesForRoom(chatRoom.id)
		chatDao.deleteChatRoom(chatRoom)
		roomDeleted.onNext(listOf(chatRoom))
		changed(1)
	}

	// the server's public rooms, kept while the app runs

	/** Adds or replaces the info of the room [LocalRoomInfo.jid]. */
	fun updateRoomInfo(roomInfo: LocalRoomInfo) {
		roomInfos[roomInfo.jid] = roomInfo
	}

	fun getRoomInfoByJid(jid: Jid): LocalRoomInfo? = roomInfos[jid]

	fun removeRoomInfoWithJid(jid: Jid) {
		roomInfos.remove(jid)
	}

	fun roomInTheServerList(jid: Jid) = roomInfos.containsKey(jid)
}

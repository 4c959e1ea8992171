package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

/**
 * One message of a chat ([chatId] with [chatType]). [status]: 1 sending, 2 sent, 10 received
 * unread, 11 received read, 12 collab unread, 20 local event, 256-787 file transfers ([text] the
 * file's name): 256 sending, 258 sent, 259 received, 260 failed; 256, 257, 512, 513, 768-771, 786
 * and 787 are the unfinished ones.
 * [serverId] 0 and [syncMe] mark a message the remote sync has not stored yet.
 */
@Entity(tableName = "messages")
data class Message(
	@PrimaryKey(autoGenerate = true)
	var id: Long = 0,
	var chatId: Long = 0,
	var chatType: ChatType? = null,
	var status: Int = 0,
	var creationTime: Long = 0,
	var modificationTime: Long = 0,
	var text: String? = null,
	var externalId: String = "",
	var serverId: Long = 0,
	var syncRev: Long = 0,
	var deleted: Boolean = false,
	@ColumnInfo(name = "read")
	var readState: MessageReadState = MessageReadState.UNREAD_NOT_SWIPED,
	var fileSize: Long = 0,
	var fileProgress: Long = 0,
	var remoteAddress: String = "",
	var xmppThreadId: String = "",
	var syncMe: Boolean = true
) {
	/** The form the chat-room message handlers create a message in. */
	@Ignore
	constructor(chatRoomId: Long, systemMessageType: Int, messageType: ChatType? = null, message: String, dateReceived: Long,
				dateSent: Long, readstate: MessageReadState, messageId: String, remoteAddress: String = "") :
		this(chatId = chatRoomId, chatType = messageType, status = systemMessageType, creationTime = dateReceived,
			modificationTime = dateSent, text = message, externalId = messageId, readState = readstate, remoteAddress = remoteAddress)

	/** The form the room state handler creates a local event message in. */
	@Ignore
	constructor(roomId: Long, state: Int, timestamp: Long, timestampDelivery: Long, text: String, uuid: String, readState: MessageReadState) :
		this(chatId = roomId, status = state, creationTime = timestamp, modificationTime = timestampDelivery, text = text,
			externalId = uuid, readState = readState)

	val isIncoming: Boolean
		get() = status in 10..12

	val isOutgoing: Boolean
		get() = status == 1 || status == 2

	/** Stored on the sync server and not changed locally since. */
	val isAlreadySynced: Boolean
		get() = !syncMe && serverId != 0L

	val xmppThreadIdValid: String?
		get() = xmppThreadId.ifEmpty { null }
}

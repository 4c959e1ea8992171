package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * One message of a chat ([chatId] with [chatType]). [status]: 1 sending, 2 sent, 10 received
 * unread, 11 received read, 12 collab unread, 20 local event, 256-787 file transfers.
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
	var externalId: String? = null,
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
	val isIncoming: Boolean
		get() = status in 10..12

	val isOutgoing: Boolean
		get() = status == 1 || status == 2

	val xmppThreadIdValid: String?
		get() = xmppThreadId.ifEmpty { null }
}

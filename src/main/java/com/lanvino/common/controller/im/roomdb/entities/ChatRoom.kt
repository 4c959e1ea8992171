/*
 * Room entity for a multi-user chat room. The nullable constructor values topic, roomCreator,
 * owners, members and invited become non-null properties with empty defaults. Properties declared
 * in the body with fields, such as state and anonymousMode, are stored columns too, written
 * through Converters; the getter-only values are derived on each read.
 */
package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.im.ParticipantsSet

/**
 * A multi-user chat room of account [accountId] (user@domain), keyed by its room address
 * [chatKey]. Times are in ms.
 */
@Entity(tableName = "chat_rooms")
class ChatRoom(
	@PrimaryKey(autoGenerate = true)
	var id: Long = 0,
	var typeId: Int = ChatType.CHAT_ROOM.typeId,
	var chatKey: Jid,
	var nickname: String? = null,
	var name: String? = null,
	var description: String? = null,
	topic: String? = null,
	owners: ParticipantsSet? = null,
	members: ParticipantsSet? = null,
	invited: ParticipantsSet? = null,
	var lastViewedMessage: Long = 0,
	var accountId: String = "",
	var publicRoom: Boolean = false,
	var creationTime: Long = 0,
	var joinTime: Long = 0,
	roomCreator: String? = null,
	var modTime: Long = 0
) {
	/** The form an accepted invitation creates a room in; [chatId] is the [ChatType.typeId]. */
	@Ignore
	constructor(accountId: String, joinTime: Long, modifiedOn: Long, createdOn: Long, chatId: Int, chatKey: Jid) :
		this(typeId = chatId, chatKey = chatKey, accountId = accountId, creationTime = createdOn, joinTime = joinTime, modTime = modifiedOn)

	/**
	 * A null passed in becomes an empty string, so topic is never null.
	 */
	var topic: String = topic ?: ""
	var roomCreator: String = roomCreator ?: ""
	/**
	 * Each null set becomes a new empty ParticipantsSet, so the three sets are never null.
	 */
	var owners: ParticipantsSet = owners ?: ParticipantsSet()
	var members: ParticipantsSet = members ?: ParticipantsSet()
	var invited: ParticipantsSet = invited ?: ParticipantsSet()
	var state: ChatRoomState = ChatRoomState.ACTIVE
	var anonymousMode: ChatRoomAnonymousMode = ChatRoomAnonymousMode.NON_ANONYMOUS
	var isOpen: Boolean = false
	var isModerated: Boolean = false

	val isCollab: Boolean
		get() = typeId == ChatType.GROUPCHAT_COLLAB.typeId

	/**
	 * Integer division: a joinTime of 1999 ms gives 1 s.
	 */
	val joinTimeInSec: Long
		get() = joinTime / 1000

	/** Whether this account is among the [owners]. */
	val isUserOwner: Boolean
		get() = owners.any { it.remoteAddress == accountId }

	/**
	 * Compares only userAtDomain, ignoring case, so "Room@Conf" and "room@conf" match.
	 */
	fun hasSameChatKey(jid: Jid) = chatKey.userAtDomain.equals(jid.userAtDomain, ignoreCase = true)
}

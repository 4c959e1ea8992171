/*
 * Type converters Room applies across ChatDatabase, turning enums, JIDs and participant sets into
 * Int or String columns and back.
 */
package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.TypeConverter

import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.im.ParticipantsSet

/** Column forms of the chat entities' types. */
class Converters {
	@TypeConverter fun chatTypeToInt(type: ChatType?) = type?.typeId
	/**
	 * An id with no ChatType reads as null rather than failing.
	 */
	@TypeConverter fun intToChatType(typeId: Int?) = typeId?.let { ChatType.fromTypeId(it) }
	@TypeConverter fun readStateToInt(state: MessageReadState) = state.value
	/**
	 * A null column reads as MessageReadState.fromValue(0).
	 */
	@TypeConverter fun intToReadState(value: Int?) = MessageReadState.fromValue(value ?: 0)
	@TypeConverter fun jidToString(jid: Jid) = jid.getFullJid()
	@TypeConverter fun stringToJid(text: String) = Jid.fromString(text)
	@TypeConverter fun jidsToString(jids: HashSet<Jid>) = jids.joinToString(ParticipantsSet.SEPARATOR) { it.getFullJid() }
	/**
	 * Empty pieces are dropped, so an empty column gives an empty set; duplicate JIDs collapse in
	 * the HashSet.
	 */
	@TypeConverter fun stringToJids(text: String) = text.split(ParticipantsSet.SEPARATOR).filter { it.isNotEmpty() }.mapTo(HashSet()) { Jid.fromString(it) }
	@TypeConverter fun participantsToString(set: ParticipantsSet) = set.toString()
	@TypeConverter fun stringToParticipants(text: String) = ParticipantsSet(text)
	@TypeConverter fun roomStateToString(state: ChatRoomState) = state.name
	/**
	 * valueOf throws on an unknown name, so renaming a constant breaks reading old rows.
	 */
	@TypeConverter fun stringToRoomState(name: String) = ChatRoomState.valueOf(name)
	@TypeConverter fun anonymousModeToString(mode: ChatRoomAnonymousMode) = mode.name
	@TypeConverter fun stringToAnonymousMode(name: String) = ChatRoomAnonymousMode.valueOf(name)
}

/*
 * Stages of a cached room: outside, invited, waiting, then joined.
 */
package com.lanvino.common.controller.im.chatroom

enum class ChatRoomCacheState {
	NOT_IN_CHAT_ROOM,
	INVITED,
	WAITING_TO_JOIN,
	WAITING_TO_JOIN_FROM_SYNC,
	JOINED_SYNCED,
	JOINED_WAITING_FOR_SYNC,
	JOINED_NOT_SYNCABLE
}

package com.lanvino.common.controller.im.chatroom.joinedroom

/** The child elements of a `room` element in the private storage of joined rooms. */
enum class JoinRoomStorageField(val xmlTag: String) {
	ROOM_ID("jid"),
	ROOM_CREATOR("creator"),
	JOIN_TIME("joinTime"),
	LAST_VIEWED("lastViewed"),
	ROOM_NAME("name"),
	LAST_VIEWED_ID("lastViewedId")
}

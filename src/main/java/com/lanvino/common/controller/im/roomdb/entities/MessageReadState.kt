package com.lanvino.common.controller.im.roomdb.entities

/** A message's `read` column: READ is 1, the queries' unread is 0. */
enum class MessageReadState(val value: Int) {
	UNREAD_NOT_SWIPED(0),
	READ(1);

	companion object {
		@JvmStatic
		fun fromValue(value: Int) = if (value == READ.value) READ else UNREAD_NOT_SWIPED
	}
}

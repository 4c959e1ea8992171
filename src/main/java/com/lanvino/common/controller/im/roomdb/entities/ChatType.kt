package com.lanvino.common.controller.im.roomdb.entities

/** The kind of a chat; [typeId] is what the database stores. */
enum class ChatType(val typeId: Int) {
	XMPP(1),
	SMS_API(2),
	CHAT_ROOM(3),
	GROUPCHAT_XMPP(4),
	GROUPCHAT_COLLAB(5);

	companion object {
		@JvmStatic
		fun fromTypeId(typeId: Int) = values().find { it.typeId == typeId }
	}
}

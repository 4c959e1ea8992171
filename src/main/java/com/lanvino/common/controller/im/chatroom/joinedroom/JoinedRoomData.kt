package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid

/** One joined room as kept in private storage; times in seconds. */
class JoinedRoomData(
	var roomJid: Jid = InvalidJid(),
	var roomCreator: String = "",
	var joinTime: Long = 0,
	var lastViewed: Long = 0
) {
	/** [tag] is the room's name. */
	constructor(jid: Jid, inviter: String, joinTime: Long, tag: String?) : this(jid, inviter, joinTime, 0) {
		roomName = tag ?: ""
	}

	var roomName: String = ""
	var lastViewedMsgId: String = ""
	/** Elements of unknown tags, by tag, kept to be written back. */
	val undefinedElements: MutableMap<String, String> = LinkedHashMap()
}

package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.roomdb.entities.ChatRoomAnonymousMode
import com.lanvino.common.controller.im.v2.Jid

/** A public room of the server's room list; [hasInfo] once its details were fetched. */
class LocalRoomInfo(val jid: Jid, val name: String) {
	var creationTime: Long = 0
	var description: String = ""
	var topic: String = ""
	var anonymousMode: ChatRoomAnonymousMode = ChatRoomAnonymousMode.NON_ANONYMOUS
	var hasInfo: Boolean = false
}

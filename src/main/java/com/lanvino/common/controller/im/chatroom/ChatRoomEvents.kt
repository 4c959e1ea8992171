package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.v2.Jid

/** The room [roomId] went to [state]. */
data class ChatRoomStateEvent(val roomId: Jid, val state: ChatRoomCacheState)

/** The server reported [error] for the room [roomId]. */
data class ChatRoomErrorEvent(val roomId: Jid, val error: String)

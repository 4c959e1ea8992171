package com.lanvino.common.controller.im.xmppgroup

import com.lanvino.common.controller.im.v2.Jid
import com.rendator.sdk.XmppAccount

/** A collab room chat to start once the account's room service is known. */
data class CollabChatInfo(val chatKey: Jid, val nick: String, val subTopic: String, val account: XmppAccount)

package com.lanvino.common.controller.im

import com.lanvino.common.xmpp.BareJid

/** One XMPP buddy of one account: [accountId] is the account's user@domain. */
data class XmppChatParticipantKey(val accountId: String, val jid: BareJid)

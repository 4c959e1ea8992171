package com.lanvino.common.xmpp

import com.lanvino.common.controller.im.v2.Jid

/** An XMPP address without resource: `user@domain`. */
data class BareJid(val user: String, val domain: String) {

	override fun toString() = "$user@$domain"

	companion object {
		/** The bare part of [text], or null when it has no user and domain. */
		@JvmStatic
		fun from(text: String): BareJid? {
			val jid = Jid.fromString(text)
			return if (jid.user.isEmpty()) null else BareJid(jid.user, jid.domain)
		}
	}
}

package com.lanvino.common.controller.im.v2

/**
 * An XMPP address `[user@]domain[/resource]`. [fromString] gives an [InvalidJid] for text that is
 * no address, so a Jid is never null.
 */
open class Jid protected constructor(val user: String, val domain: String, val resource: String) {

	/** `user@domain`, or the domain alone for a server address. */
	val userAtDomain: String
		get() = if (user.isEmpty()) domain else "$user@$domain"

	open fun getFullJid(): String = if (resource.isEmpty()) userAtDomain else "$userAtDomain/$resource"

	override fun equals(other: Any?) = other is Jid && other.javaClass == javaClass && other.getFullJid() == getFullJid()

	override fun hashCode() = getFullJid().hashCode()

	override fun toString() = getFullJid()

	companion object {
		private val FORM = Regex("^(?:([^@/\\s]+)@)?([^@/\\s]+)(?:/(.+))?$")

		@JvmStatic
		fun fromString(text: String): Jid {
			val match = FORM.matchEntire(text.trim()) ?: return InvalidJid(text)
			val (user, domain, resource) = match.destructured
			return Jid(user, domain.lowercase(), resource)
		}
	}
}

/** Text that is not an XMPP address, e.g. the key of a room the server has not named yet. */
class InvalidJid(val text: String = "") : Jid("", "", "") {
	override fun getFullJid() = text
}

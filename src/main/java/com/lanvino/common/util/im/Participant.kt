/*
 * Represents a chat party as a single buddy key string. The address and account are parsed back
 * out of that key on every read, so equality and hashing depend on the key alone.
 */
package com.lanvino.common.util.im

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.settings.branding.EAccountType

/** One party of a chat, named by its buddy key. */
data class Participant(val buddyKey: String) {

	enum class EParticipantType(val accountType: EAccountType) { XMPP(EAccountType.Xmpp), SMS(EAccountType.SmsApi) }

	constructor(remoteAddress: String, type: EParticipantType, accountId: String) :
		this(BuddyKeyUtils.getNewBuddyKey(type, accountId, remoteAddress))

	val remoteAddress: String
		get() = BuddyKeyUtils.getImAdressFromNewBuddyKey(buddyKey)

	val accountId: String
		get() = BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey)

	override fun toString() = buddyKey
}

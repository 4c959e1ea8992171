package com.lanvino.common.controller.im

import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant

/**
 * A buddy key names one remote party of one account: `type|account|buddy`, the same for an
 * [EAccountType] and the matching [Participant.EParticipantType].
 */
object BuddyKeyUtils {

	private const val SEPARATOR = "|"

	@JvmStatic
	fun getNewBuddyKey(type: EAccountType, account: String, buddy: String) = key(type.name, account, buddy)

	@JvmStatic
	fun getNewBuddyKey(type: Participant.EParticipantType, account: String, buddy: String) = key(type.accountType.name, account, buddy)

	private fun key(type: String, account: String, buddy: String) =
		type + SEPARATOR + ImpsUtils.removePortFromDomain(account) + SEPARATOR + buddy

	/** The buddy's address, or the whole text when it is no buddy key. */
	@JvmStatic
	fun getImAdressFromNewBuddyKey(key: String) = parts(key)?.get(2) ?: key

	/** The account's user@domain, or "" when [key] is no buddy key. */
	@JvmStatic
	fun getAccountFromNewBuddyKey(key: String) = parts(key)?.get(1) ?: ""

	@JvmStatic
	fun getAccountTypeFromNewBuddyKey(key: String) = parts(key)?.let { p -> EAccountType.values().find { it.name == p[0] } }

	private fun parts(key: String) = key.split(SEPARATOR, limit = 3).takeIf { it.size == 3 }
}

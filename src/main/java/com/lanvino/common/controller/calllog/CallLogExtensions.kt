package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.CallLogEntity

/** The remote domain without a trailing `:port`, e.g. `host:5060` gives `host`. */
fun CallLogEntity.remoteDomainWithoutPort(): String {
    val port = remoteDomain.substringAfterLast(':', "")
    return if (port.isNotEmpty() && port.all { it.isDigit() }) remoteDomain.substringBeforeLast(':') else remoteDomain
}

/** True when both calls have the same remote party: the same number at the same domain. */
fun compareNumber(first: CallLogEntity, second: CallLogEntity): Boolean =
    first.number == second.number && first.remoteDomainWithoutPort().equals(second.remoteDomainWithoutPort(), true)

/** The name to show for the remote party: its name, else its number. */
fun getContactDisplayName(entity: CallLogEntity): String = entity.remoteName.ifEmpty { entity.number }

/**
 * The address to call back or text: the number alone when the remote party is in the account's
 * own domain (or has none), else `number@domain`.
 */
fun getNumberForContacts(entity: CallLogEntity): String {
    val domain = entity.remoteDomainWithoutPort()
    return if (domain.isEmpty() || domain.equals(entity.accountDomain, true)) entity.number else "${entity.number}@$domain"
}

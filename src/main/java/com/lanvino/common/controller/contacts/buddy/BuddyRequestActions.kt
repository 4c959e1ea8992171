/*
 * Answers pending XMPP subscription requests through the roster of the matching account, then
 * drops them from BuddyRequests. The all-variants iterate over the copy that getRequests returns,
 * so removing each answered request does not disturb the loop.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.rendator.sdk.XmppRoster

/** Accepts the request: the account's server lets the buddy see its presence. */
fun BuddyRequests.accept(key: XmppChatParticipantKey, accounts: IAccounts) = answer(key, accounts, true)

fun BuddyRequests.decline(key: XmppChatParticipantKey, accounts: IAccounts) = answer(key, accounts, false)

fun BuddyRequests.acceptAll(accounts: IAccounts) = getRequests().forEach { accept(it, accounts) }

fun BuddyRequests.declineAll(accounts: IAccounts) = getRequests().forEach { decline(it, accounts) }

private fun BuddyRequests.answer(key: XmppChatParticipantKey, accounts: IAccounts, accept: Boolean) {
	// If no XMPP account has the request's account id, nothing is sent and the request stays
	// pending.
	val account = accounts.getAccounts(AccountsFilter.XMPP).firstOrNull { it.identifier == key.accountId }?.sdkXmppAccount ?: return
	val roster = XmppRoster.get(account)
	if (accept) roster.acceptSubscriptionRequest(key.jid.toString()) else roster.rejectSubscriptionRequest(key.jid.toString())
	removeRequest(key)
}

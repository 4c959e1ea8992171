package com.lanvino.common.controller.contacts.buddy

import java.util.concurrent.ConcurrentHashMap

/** The rosters of the XMPP accounts, by account user@domain. */
class XmppBuddies {

	private val rosters = ConcurrentHashMap<String, List<XmppBuddy>>()

	/** Replaces the roster of [accountId]. */
	fun setRoster(accountId: String, buddies: List<XmppBuddy>) {
		rosters[accountId] = buddies.toList()
	}

	fun removeRoster(accountId: String) {
		rosters.remove(accountId)
	}

	fun getAllBuddies(): List<XmppBuddy> = rosters.values.flatten()
}

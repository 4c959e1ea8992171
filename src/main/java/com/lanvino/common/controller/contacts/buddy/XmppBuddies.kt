package com.lanvino.common.controller.contacts.buddy

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** PLACEHOLDER until the IM data branch lands its XmppBuddies: the XMPP roster of every account. */
class XmppBuddies {
	val changes: Observable<Any> = PublishSubject.create()

	fun getAllBuddies(): List<XmppBuddy> = emptyList()

	/** Asks the account's server to add [imAddress] to its roster. */
	fun addBuddy(accountNickname: String, imAddress: String, displayName: String) {}
}

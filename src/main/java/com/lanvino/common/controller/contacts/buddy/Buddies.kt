package com.lanvino.common.controller.contacts.buddy

import io.reactivex.Observable

/** All buddies: the XMPP roster entries and the SIP buddies. */
class Buddies(private val xmppBuddies: XmppBuddies, private val sipBuddies: SipBuddies) {
	/** Emits when a buddy comes, goes or changes. */
	val changes: Observable<Any> get() = Observable.merge(sipBuddies.changes, xmppBuddies.changes)

	fun getAllBuddies(): List<Buddy> = xmppBuddies.getAllBuddies() + sipBuddies.getAllBuddies()

	fun find(imAddress: String): Buddy? = getAllBuddies().firstOrNull { it.imAddress == imAddress }
}

/*
 * Collects incoming XMPP subscription requests by account and bare address, and lets observers and
 * the request actions read and remove them. Every change runs under the set's lock through
 * [change]. Observers are told the new count only when the set really changed, and only after the
 * lock is released.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.rendator.sdk.pb.Xmpproster.RosterItem
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents

/** Pending XMPP subscription requests, from the roster events; observers hear the count after every change. */
class BuddyRequests : XmppRosterEventAggregator.IObserver {

	/**
	 * Insertion-ordered and free of duplicates: a second request with the same key changes nothing
	 * and notifies no one.
	 */
	private val requests = LinkedHashSet<XmppChatParticipantKey>()
	private val numberObservable = SyncObservableDelegate<IBuddyRequestNumberObserver>()

	fun getBuddyRequestNumberObservable(): IObservable<IBuddyRequestNumberObserver> = numberObservable

	fun getNewRequestsCount(): Int = synchronized(requests) { requests.size }

	fun getRequests(): List<XmppChatParticipantKey> = synchronized(requests) { requests.toList() }

	/** A buddy asks to see this account's presence. */
	fun addRequest(key: XmppChatParticipantKey) = change { requests.add(key) }

	/** The request was accepted, declined or withdrawn. */
	fun removeRequest(key: XmppChatParticipantKey) = change { requests.remove(key) }

	/** Drops the requests to a removed account. */
	fun removeAccount(accountId: String) = change { requests.removeAll { it.accountId == accountId } }

	private fun change(action: () -> Boolean) {
		// The count is read after the lock is released, so with concurrent changes it may already
		// include a later one. The second value passed to observers is always 0.
		if (synchronized(requests) { action() }) {
			val count = getNewRequestsCount()
			numberObservable.notifyObservers { it.onBuddyRequestNumberChanged(count, 0) }
		}
	}

	override fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
		// An address that BareJid can't parse gives null, and the event is ignored.
		BareJid.from(evt.address)?.let { addRequest(XmppChatParticipantKey(accountIdentifier, it)) }
	}

	override fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterUpdateEvent) {}

	override fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterPresenceEvent) {}

	override fun onRosterState(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<RosterItem>) {}
}

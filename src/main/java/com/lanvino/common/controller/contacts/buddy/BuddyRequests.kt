package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate

/** Pending XMPP subscription requests; observers hear the count after every change. */
class BuddyRequests {

	private val requests = LinkedHashSet<XmppChatParticipantKey>()
	private val numberObservable = SyncObservableDelegate<IBuddyRequestNumberObserver>()

	fun getBuddyRequestNumberObservable(): IObservable<IBuddyRequestNumberObserver> = numberObservable

	fun getNewRequestsCount(): Int = synchronized(requests) { requests.size }

	fun getRequests(): List<XmppChatParticipantKey> = synchronized(requests) { requests.toList() }

	/** A buddy asks to see this account's presence. */
	fun addRequest(key: XmppChatParticipantKey) = change { requests.add(key) }

	/** The request was accepted, declined or withdrawn. */
	fun removeRequest(key: XmppChatParticipantKey) = change { requests.remove(key) }

	private fun change(action: () -> Boolean) {
		if (synchronized(requests) { action() }) {
			val count = getNewRequestsCount()
			numberObservable.notifyObservers { it.onBuddyRequestNumberChanged(count, 0) }
		}
	}
}

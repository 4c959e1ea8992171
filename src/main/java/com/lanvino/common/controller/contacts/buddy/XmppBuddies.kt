/*
 * Keeps the latest roster of each XMPP account and tells subscribers of [changes] which account's
 * roster changed. A full roster state replaces an account's list, and a presence event rebuilds
 * the list with the one changed buddy; the other events are ignored. Each buddy is built from its
 * roster item, with the vCard read from the SDK at that moment.
 */
package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.xmpp.BareJid
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.rendator.sdk.pb.Xmpproster.PresenceType
import com.rendator.sdk.pb.Xmpproster.RosterItem
import com.rendator.sdk.pb.Xmpproster.VCard
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap

/** The rosters of the XMPP accounts, by account user@domain, kept from the roster events; each buddy with its vCard. */
class XmppBuddies : XmppRosterEventAggregator.IObserver {

	/**
	 * Lists are replaced whole and never changed in place, so a reader sees one complete roster
	 * per account.
	 */
	private val rosters = ConcurrentHashMap<String, List<XmppBuddy>>()
	/**
	 * Serialized, so concurrent onNext calls are delivered one at a time.
	 */
	private val changeSubject = PublishSubject.create<String>().toSerialized()

	/** Emits the account whose roster changed. */
	val changes: Observable<String> get() = changeSubject

	/** Replaces the roster of [accountId]. */
	fun setRoster(accountId: String, buddies: List<XmppBuddy>) {
		// Copied, so a later change to the caller's list does not reach the stored roster.
		rosters[accountId] = buddies.toList()
		changeSubject.onNext(accountId)
	}

	fun removeRoster(accountId: String) {
		// Emits only when a roster was actually removed.
		if (rosters.remove(accountId) != null) changeSubject.onNext(accountId)
	}

	fun getAllBuddies(): List<XmppBuddy> = rosters.values.flatten()

	override fun onRosterState(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<RosterItem>) =
			setRoster(accountIdentifier, rosterItems.mapNotNull { buddy(accountIdentifier, sdk, it) })

	override fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterPresenceEvent) {
		// A presence event that arrives before any roster state for the account is dropped.
		val roster = rosters[accountIdentifier] ?: return
		val changed = buddy(accountIdentifier, sdk, evt.rosterItem) ?: return
		// A buddy that is not in the roster is not added, yet the change is still emitted.
		setRoster(accountIdentifier, roster.map { if (it.key == changed.key) changed else it })
	}

	/** The whole roster follows each update as [onRosterState]. */
	override fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterUpdateEvent) {}

	override fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {}

	private fun buddy(accountId: String, sdk: XmppSdk, item: RosterItem) = BareJid.from(item.address)?.let {
		// An empty display name falls back to the bare address, and any presence other than
		// UNAVAILABLE counts as online. Items whose address doesn't parse are left out of the
		// roster.
		XmppBuddy(XmppChatParticipantKey(accountId, it), item.displayName.ifEmpty { it.toString() },
				item.presence != PresenceType.UNAVAILABLE, item.status, vCard(sdk.roster.getVCard(item.address)))
	}

	/**
	 * A missing vCard becomes the shared empty one.
	 */
	private fun vCard(v: VCard?) = v?.let { XmppBuddy.VCard(it.phonesList.map { n -> XmppBuddy.Phone(n) }, it.softphone) } ?: XmppBuddy.VCard.EMPTY
}

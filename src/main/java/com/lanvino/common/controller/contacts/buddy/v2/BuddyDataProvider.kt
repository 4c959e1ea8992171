/*
 * Feeds the person list with XMPP and SIP buddies merged, sorted by name and then address. A
 * change to any buddy triggers a reload on the main thread, and [filterDataProvider] switches
 * between all buddies and only online ones.
 */
package com.lanvino.common.controller.contacts.buddy.v2

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.AbstractPersonDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.CrashInDebug
import io.reactivex.android.schedulers.AndroidSchedulers

/** All buddies in name order, or only the online ones; reloads when buddies change. */
class BuddyDataProvider(
		private val buddies: Buddies,
		private val sipBuddyAccounts: SipBuddyAccounts,
		private val buddyComparator: BuddyComparator,
		private val teams: TeamsModule,
		private val accounts: IAccounts) : AbstractPersonDataProvider() {

	/**
	 * All keeps every buddy, and any other value keeps only online ones. The choice holds across
	 * reloads until the next filter call.
	 */
	private var availability = BuddyAvailability.All

	init {
		buddies.changes.observeOn(AndroidSchedulers.mainThread()).subscribe({ reload() }, { CrashInDebug.with(TAG, it) })
	}

	override fun provideFullDataSet(): List<IPersonListItem> = buddies.getAllBuddies()
			.filter { availability == BuddyAvailability.All || it.isOnline }
			.sortedWith(buddyComparator)

	override fun filterDataProvider(subFilter: BuddyAvailability) {
		availability = subFilter
		reload()
	}

	override fun getErrorDataString() = R.string.tNoBuddies

	/**
	 * Only XMPP buddies are offered IM here, so SIP buddies give false.
	 */
	override fun checkIMAvailableForContact(position: Int) = getItemAt(position) is XmppBuddy

	/**
	 * The IM key is the buddy's address, or empty when the item is not a Buddy.
	 */
	override fun makeKeyForSendIm(position: Int) = (getItemAt(position) as? Buddy)?.imAddress ?: ""

	private companion object {
		const val TAG = "BuddyDataProvider"
	}
}

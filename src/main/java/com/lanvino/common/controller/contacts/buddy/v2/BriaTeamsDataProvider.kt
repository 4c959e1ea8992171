/*
 * Lists the XMPP buddies of hardwired accounts for the person list, sorted by [buddyComparator].
 * It subscribes to roster changes at construction and reloads on the main thread for each one.
 */
package com.lanvino.common.controller.contacts.buddy.v2

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.AbstractPersonDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.CrashInDebug
import io.reactivex.android.schedulers.AndroidSchedulers

/** The team: the roster of the hardwired XMPP accounts, in name order; reloads when the rosters change. */
class BriaTeamsDataProvider(
		private val xmppBuddies: XmppBuddies,
		private val teams: TeamsModule,
		private val buddyComparator: BuddyComparator,
		private val accounts: IAccounts) : AbstractPersonDataProvider() {

	init {
		// Errors from the change stream go to CrashInDebug.
		xmppBuddies.changes.observeOn(AndroidSchedulers.mainThread()).subscribe({ reload() }, { CrashInDebug.with(TAG, it) })
	}

	override fun provideFullDataSet(): List<IPersonListItem> {
		// A buddy's accountNickname is its account id, so it can be matched against these
		// identifiers. With hardwired account a@x, buddies of a@x stay and buddies of b@y are
		// dropped.
		val team = accounts.getAccounts { it.getBool(EAccountSetting.Hardwired) }.map { it.identifier }
		return xmppBuddies.getAllBuddies().filter { it.accountNickname in team }.sortedWith(buddyComparator)
	}

	override fun getErrorDataString() = R.string.tNoBuddies

	private companion object {
		const val TAG = "BriaTeamsDataProvider"
	}
}

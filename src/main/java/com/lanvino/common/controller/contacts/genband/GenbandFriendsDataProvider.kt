/*
 * Friends tab: a blank query starts a fresh address-book load, and the list shown is the module's
 * last loaded friends, cut down by the availability filter here and by the query through
 * filterData. loading and failed track the latest load for the spinner and the error text.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.uireusable.dataprovider.AbstractPersonDataProvider
import com.lanvino.common.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** The Genband friends tab: the address book, loaded again whenever the query is cleared, all or only those online. */
class GenbandFriendsDataProvider(private val module: GenbandContactModule, private val buddies: Buddies) : AbstractPersonDataProvider() {
	private var availability = BuddyAvailability.All
	private var load: Disposable? = null
	@Volatile
	private var loading = false
	private var failed = false

	/**
	 * Read anew on every reload; with any filter other than All, only friends whose isOnline is
	 * true stay.
	 */
	override fun provideFullDataSet() =
			module.getFriends().filter { availability == BuddyAvailability.All || module.isOnline(it.uniqueIdentifier) == true }

	override fun filterDataProvider(subFilter: BuddyAvailability) {
		availability = subFilter
		reload()
	}

	override fun filterDataProvider(query: CharSequence) {
		if (query.isBlank()) {
			// Any load still running is cancelled first, so only the newest load reports back.
			stopSearch()
			loading = true
			// Results come back on the main thread; after a failure the module keeps its previous
			// friends, so only the error text changes.
			load = module.loadFriends().observeOn(AndroidSchedulers.mainThread()).subscribe({ loaded(false) }, {
				Log.w(TAG, "The friends list failed: ${it.message}")
				loaded(true)
			})
		}
		// Runs for every query, the blank one included, so the current list shows while the load
		// runs.
		filterData(query)
	}

	private fun loaded(failed: Boolean) {
		this.failed = failed
		loading = false
		reload()
	}

	override fun isLoading() = loading

	override fun stopSearch() {
		// A disposed load never reaches loaded, so loading is cleared here instead.
		load?.dispose()
		loading = false
	}

	override fun getErrorDataString() = if (failed) R.string.tServerUnavailable else R.string.tNoBuddies

	private companion object {
		const val TAG = "GenbandFriendsDataProvider"
	}
}

/*
 * Feeds a person list from BroadWorks directory searches. Each filter request disposes of the
 * running search, sets loading and starts a new search. The result is observed on the main thread,
 * replaces results and calls reload. The server has already matched the query, so the filtered set
 * is the full set without nulls. After a failure the list is empty, and the error text says the
 * server is unavailable rather than that nothing matched.
 */
package com.lanvino.common.controller.broadworks

import com.lanvino.common.R
import com.lanvino.common.uireusable.dataprovider.AbstractPersonDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** The BroadWorks directory tab: each query is a search of the enterprise directory; an empty one lists it all. */
class BroadworksDataProvider(private val module: BroadworksModule) : AbstractPersonDataProvider() {
	private var results: List<IPersonListItem> = emptyList()
	private var search: Disposable? = null
	@Volatile
	private var loading = false
	private var failed = false

	override fun provideFullDataSet() = results

	override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem?>, query: String) = fullDataSet.filterNotNull()

	override fun filterDataProvider(query: CharSequence) {
		stopSearch()
		loading = true
		filterData(query)
		search = module.searchDirectory(query.toString()).observeOn(AndroidSchedulers.mainThread()).subscribe({
			show(it, false)
		}, {
			Log.w(TAG, "The directory search failed: ${it.message}")
			show(emptyList(), true)
		})
	}

	private fun show(found: List<IPersonListItem>, failed: Boolean) {
		results = found
		this.failed = failed
		loading = false
		reload()
	}

	override fun isLoading() = loading

	override fun stopSearch() {
		search?.dispose()
		// A cancelled search leaves the previous results and the failed flag as they were.
		loading = false
	}

	override fun getErrorDataString() = if (failed) R.string.tServerUnavailable else R.string.tNoDirectoryEntries

	private companion object {
		const val TAG = "BroadworksDataProvider"
	}
}

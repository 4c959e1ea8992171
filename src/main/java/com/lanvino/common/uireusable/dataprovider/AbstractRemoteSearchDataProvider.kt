/*
 * Each non-blank query cancels the previous search, marks loading and reloads, so the old results
 * show under the new query. The results, or an empty list on error, then arrive on the main thread
 * and reload again.
 */
package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.CrashInDebug
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** A directory list: each query is a remote search whose results replace the list; an empty query clears it. */
abstract class AbstractRemoteSearchDataProvider : AbstractPersonDataProvider() {
	private var results: List<IPersonListItem> = emptyList()
	/**
	 * Disposed by stopSearch, so a superseded search never writes its results after a newer query.
	 */
	private var search: Disposable? = null
	@Volatile
	private var loading = false

	protected abstract fun search(query: String): Single<out List<IPersonListItem>>

	override fun provideFullDataSet() = results

	/**
	 * The server already matched the query, so filtering only drops nulls.
	 */
	override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem?>, query: String) = fullDataSet.filterNotNull()

	override fun filterDataProvider(query: CharSequence) {
		stopSearch()
		if (query.isBlank()) {
			results = emptyList()
			filterData(query)
			return
		}
		loading = true
		filterData(query)
		search = search(query.toString()).observeOn(AndroidSchedulers.mainThread()).subscribe({
			results = it
			loading = false
			reload()
		}, {
			CrashInDebug.with(TAG, it)
			results = emptyList()
			loading = false
			reload()
		})
	}

	override fun isLoading() = loading

	override fun stopSearch() {
		search?.dispose()
		loading = false
	}

	private companion object {
		const val TAG = "RemoteSearchDataProvider"
	}
}

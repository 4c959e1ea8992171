package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.SyncObservableDelegate

/**
 * A list of persons: the full set from [provideFullDataSet], narrowed by [provideFilteredDataSet] while a query
 * is set. The set is read on the first access and again on [filterData] and [reload].
 */
abstract class AbstractFilterableListDataProvider : IFilterableDataProvider, ISimpleDataProvider<IPersonListItem> {
	private val listeners = SyncObservableDelegate<IFilterableDataProvider.DataProviderListener>()
	private var query: String? = null
	@Volatile
	private var items: List<IPersonListItem>? = null

	protected abstract fun provideFullDataSet(): List<IPersonListItem>

	protected abstract fun provideFilteredDataSet(fullDataSet: List<IPersonListItem?>, query: String): List<IPersonListItem>

	fun filterData(query: CharSequence) {
		this.query = query.toString()
		reload()
	}

	/** Reads the set again and tells the listeners. */
	fun reload() {
		items = load()
		listeners.notifyObservers { it.onDataProviderChanged() }
	}

	protected val data: List<IPersonListItem>
		get() = items ?: load().also { items = it }

	private fun load(): List<IPersonListItem> {
		val full = provideFullDataSet()
		val q = query
		return if (q.isNullOrEmpty()) full else provideFilteredDataSet(full, q)
	}

	override fun getItemAt(position: Int): IPersonListItem? = data.getOrNull(position)

	override fun getItemsCount() = data.size

	override fun getSearchQuery() = query

	fun attachWeakListener(listener: IFilterableDataProvider.DataProviderListener) = listeners.attachWeakObserver(listener)

	fun detachWeakListener(listener: IFilterableDataProvider.DataProviderListener) = listeners.detachObserver(listener)
}

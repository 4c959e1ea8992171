/*
 * Feeds pttChannelList into the shared filterable list UI by filling in the hooks of
 * AbstractFilterableListDataProvider, and turns every contact action off. The full data set is a
 * list that this class never fills, and the filtered data set is always a new empty list, so the
 * list shows no entries. Text queries are passed to the base class filterData, and availability
 * filters are ignored.
 */
package com.lanvino.common.controller.contacts.local.provider

import com.lanvino.common.R
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class PttDataProvider : AbstractFilterableListDataProvider(), IContactActionDataProvider<IPersonListItem> {

	/**
	 * Declared as a read-only List and only assigned here, so provideFullDataSet returns the same
	 * empty list every time.
	 */
	private val pttChannelList: List<IPersonListItem> = ArrayList<IPersonListItem>()

	override fun filterDataProvider(subFilter: BuddyAvailability) {}

	override fun canDeleteActiveItem(position: Int) = false

	override fun filterDataProvider(query: CharSequence) = filterData(query)

	override fun getErrorDataString(): Int = R.string.chips_more_string

	override fun getAlphabetStrings(): Array<String>? = null

	override fun getAlphabetPositions(): ArrayList<Int>? = null

	/**
	 * Both V2 methods cast the extra listener to DataProviderListener, so the listener must also
	 * implement that interface or the cast throws ClassCastException.
	 */
	override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
		attachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
	}

	override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) {
		detachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)
	}

	override fun removeActiveItem(position: Int) {}

	override fun checkIMAvailableForContact(position: Int): Boolean = false

	override fun provideFullDataSet(): List<IPersonListItem> = pttChannelList

	override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem?>, query: String): List<IPersonListItem> {
		// No filtering: always returns an empty list
		return ArrayList<IPersonListItem>()
	}

	override fun makeKeyForSendIm(position: Int): String = ""

	companion object {
		private const val TAG = "PttDataProvider"
	}
}

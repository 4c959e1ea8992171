/*
 * Gives a filterable person list the contact-tab interface. A query goes through filterData, which
 * stores it and reloads. The V2 listener calls pass the listener on to the base class's weak
 * listener set.
 */
package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.uireusable.datatypes.IPersonListItem

/** A person list with the row actions off: no deletion, IM, availability filter or alphabet index. */
abstract class AbstractPersonDataProvider : AbstractFilterableListDataProvider(), IContactActionDataProvider<IPersonListItem> {

	/**
	 * Drops null rows, then keeps those whose display name holds the query anywhere, case ignored;
	 * e.g. "an" keeps Jane and ANNA.
	 */
	override fun provideFilteredDataSet(fullDataSet: List<IPersonListItem?>, query: String): List<IPersonListItem> =
			fullDataSet.filterNotNull().filter { it.displayName.contains(query, ignoreCase = true) }

	override fun filterDataProvider(subFilter: BuddyAvailability) {}

	override fun filterDataProvider(query: CharSequence) = filterData(query)

	override fun canDeleteActiveItem(position: Int) = false

	override fun getAlphabetStrings(): Array<String>? = null

	override fun getAlphabetPositions(): ArrayList<Int>? = null

	/**
	 * Throws ClassCastException unless the listener is also a DataProviderListener.
	 */
	override fun attachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) =
			attachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)

	override fun detachWeakListenerV2(iExtraFilterableDataProviderListener: IExtraFilterableDataProviderListener) =
			detachWeakListener(iExtraFilterableDataProviderListener as IFilterableDataProvider.DataProviderListener)

	override fun removeActiveItem(position: Int) {}

	override fun checkIMAvailableForContact(position: Int) = false

	override fun makeKeyForSendIm(position: Int) = ""
}

/*
 * Favorites tab over FavoritesApi: each reload reads the stored list, and every change there
 * triggers a reload, including the change that removing an item here causes.
 */
package com.lanvino.common.controller.contacts.local.favorites

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.uireusable.dataprovider.AbstractPersonDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.CrashInDebug

/** The favorites in their stored order; reloads when they change. */
class FavoriteDataProvider(private val favoritesApi: FavoritesApi, private val buddies: Buddies) : AbstractPersonDataProvider() {

	init {
		// The subscription is never disposed and lasts as long as the subject; a stream error goes
		// to CrashInDebug.
		favoritesApi.changeObservable.subscribe({ reload() }, { CrashInDebug.with(TAG, it) })
	}

	override fun provideFullDataSet(): List<IPersonListItem> = favoritesApi.getAll()

	override fun canDeleteActiveItem(position: Int) = getItemAt(position) != null

	override fun getErrorDataString() = R.string.tNoFavorites

	/**
	 * Removes by contact id, so every favorite of that contact goes; an item that is not a
	 * FavoriteDataItem is ignored.
	 */
	override fun removeActiveItem(position: Int) {
		(getItemAt(position) as? FavoriteDataItem)?.let { favoritesApi.remove(it.contactId) }
	}

	private companion object {
		const val TAG = "FavoriteDataProvider"
	}
}

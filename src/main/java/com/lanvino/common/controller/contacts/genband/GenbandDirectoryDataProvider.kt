package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.R
import com.lanvino.common.uireusable.dataprovider.AbstractRemoteSearchDataProvider

/** The Genband directory tab: the entries of the last search. */
class GenbandDirectoryDataProvider(private val module: GenbandContactModule) : AbstractRemoteSearchDataProvider() {
	override fun search(query: String) = module.searchDirectory(query)

	override fun getErrorDataString() = R.string.tNoDirectoryEntries
}

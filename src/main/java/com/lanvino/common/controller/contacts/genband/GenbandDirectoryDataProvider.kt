/*
 * Directory tab over searchDirectory that remembers whether the last search failed, to choose
 * between a server error and an empty result.
 */
package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.R
import com.lanvino.common.uireusable.dataprovider.AbstractRemoteSearchDataProvider

/** The Genband directory tab: the entries of the last search. */
class GenbandDirectoryDataProvider(private val module: GenbandContactModule) : AbstractRemoteSearchDataProvider() {
	private var failed = false

	override fun search(query: String) = module.searchDirectory(query).doOnSuccess { failed = false }.doOnError { failed = true }

	/**
	 * Text for an empty list: unavailable after a failed search, otherwise no entries.
	 */
	override fun getErrorDataString() = if (failed) R.string.tServerUnavailable else R.string.tNoDirectoryEntries
}

package com.lanvino.common.controller.broadworks

import com.lanvino.common.R
import com.lanvino.common.uireusable.dataprovider.AbstractPersonDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem

/** The BroadWorks directory tab. No directory client is in the build yet, so the list is empty. */
class BroadworksDataProvider(private val module: BroadworksModule) : AbstractPersonDataProvider() {
	override fun provideFullDataSet(): List<IPersonListItem> = emptyList()

	override fun getErrorDataString() = R.string.tNoDirectoryEntries
}

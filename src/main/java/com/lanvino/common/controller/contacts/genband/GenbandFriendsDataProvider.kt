package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.uireusable.dataprovider.AbstractPersonDataProvider

/** The Genband friends tab. */
class GenbandFriendsDataProvider(private val module: GenbandContactModule, private val buddies: Buddies) : AbstractPersonDataProvider() {
	override fun provideFullDataSet() = module.getFriends()

	override fun getErrorDataString() = R.string.tNoBuddies
}

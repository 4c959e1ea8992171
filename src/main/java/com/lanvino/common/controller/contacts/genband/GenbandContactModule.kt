package com.lanvino.common.controller.contacts.genband

import com.lanvino.common.uireusable.datatypes.IPersonListItem
import io.reactivex.Single

/** The Genband address book (friends) and directory. No Genband client is in the build yet: both are empty. */
class GenbandContactModule {
	fun getFriends(): List<IPersonListItem> = emptyList()

	fun searchDirectory(query: String): Single<List<IPersonListItem>> = Single.just(emptyList())
}

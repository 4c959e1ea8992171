/*
 * Describes one contacts-screen tab. The constructor flags say what the tab offers, and the
 * derived properties turn the tab type and flags into the screen's choices, such as search, adding
 * a contact, the sub-filter and the alphabet index.
 */
package com.lanvino.common.uireusable.datatypes

import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.util.GlobalConstants.EContactsFilterType

/** A tab of the contacts screen: its title or icon, its list and what the screen offers on it. */
class ContactTabItem(
		val tagName: EContactsFilterType,
		val textNameId: Int,
		val isLongPressEnabled: Boolean = false,
		val isCheckEnabled: Boolean = false,
		val isEmptyTextID: Int,
		val isSelectable: Boolean = false,
		val matcher: IPresenceMatcher? = null,
		val dataProvider: IContactActionDataProvider<IPersonListItem>,
		var visibility: Boolean = true,
		val imageResource: Int = 0,
		val isTransitionTab: Boolean = false,
		val isFavorites: Boolean = false,
		val isDirectory: Boolean = false,
		val isGenbandDirectory: Boolean = false) {

	val iconTabId get() = imageResource
	/** The list comes from a remote search. */
	val hasRemoteContact get() = isDirectory
	/**
	 * Directory tabs clear their search when closed, since their list holds only search results.
	 */
	val cleanSearchOnClose get() = isDirectory
	val hasPermissionForCheck get() = tagName == EContactsFilterType.CONTACTS
	val hasSearchFromMenu get() = tagName != EContactsFilterType.PTT
	/**
	 * Adding a contact is offered on the contacts and buddies tabs and on any favorites tab.
	 */
	val hasAddNewContact get() = tagName == EContactsFilterType.CONTACTS || tagName == EContactsFilterType.BUDDIES || isFavorites
	val hasSubFilter get() = isCheckEnabled
	val hasAlphabetIndexer get() = tagName == EContactsFilterType.CONTACTS
}

/*
 * Drives the contacts screen. A ContactTabManager, built in onCreate, owns the tabs and one data
 * provider for each, and most calls go to the active tab's provider. The view reports the row it
 * acts on with setActiveItemPosition. The actions then read that row, pack its data into a Bundle,
 * and answer through presenter Events instead of direct calls. setupDataProviderSubscription must
 * run after onCreate, because it hooks this presenter to every provider and to changes in tab
 * visibility; onDestroy disposes that subscription and stops all searches.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.acceptAll
import com.lanvino.common.controller.contacts.buddy.declineAll
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.ldap.LdapContact
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.helpers.ContactTabManager
import com.lanvino.common.uiframework.lists.array.ArrayListItem
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.ContactTabItem
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.t9.ContactDataItem
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** The contacts screen's logic: its tabs (a [ContactTabManager]), the active list and the actions on its rows. */
open class ContactListPresenter : AbstractPresenter(), IFilterableDataProvider.DataProviderListener, IExtraFilterableDataProviderListener {

	/**
	 * Screen-opening events carry activeItemData. SHOW_TOAST carries its text, REMOVED_ACTIVE_ITEM
	 * the removed position, and SHOW_UNDO_ACTION_FOR_REMOVE the removed favorite.
	 */
	enum class Events : IPresenterEventTypeEnum {
		SETUP_VISIBILITY, SETUP_SPINER, UPDATE_TAB_VISIBILITY, FILTER_TYPE_CHANGED, LIST_UPDATED, ITEM_UPDATED,
		REMOVED_ACTIVE_ITEM, SHOW_DETAILS_SCREEN, SHOW_BUDDY_EDIT_SCREEN, SHOW_CONTACT_EDIT_SCREEN, SHOW_IM_CONVERSATION,
		FAVORITE_CALL_OPTION_DIALOG, SHOW_UNDO_ACTION_FOR_REMOVE, SHOW_TOAST, SHOW_XMPP_BUDDY_NUMBERS
	}

	private lateinit var tabManager: ContactTabManager
	private var tabVisibility: Disposable? = null
	/**
	 * The position, in the active provider's list, of the row the next action applies to. -1 means
	 * no row, and the value goes back to -1 after a tab change or a delete.
	 */
	private var activePosition = -1

	/**
	 * Kept so that switching tabs filters the new local list with the same text.
	 */
	var searchQuery: String = ""

	override fun onCreate() {
		tabManager = ContactTabManager(context, BriaGraph.settings, BriaGraph.accounts, BriaGraph.buddies, BriaGraph.xmppBuddies,
				BriaGraph.sipBuddies, BriaGraph.buddyRequests, BriaGraph.favoritesApi, BriaGraph.contactsApi.changes,
				BriaGraph.contactsApi, BriaGraph.teams, BuddyComparator(), BriaGraph.sipBuddyAccounts, BriaGraph.licenseController)
	}

	override fun onDestroy() {
		tabVisibility?.dispose()
		// Stops the search on every provider, not only on the active one.
		tabManager.getAllDataProviders().forEach { it.stopSearch() }
	}

	val activeTab: ContactTabItem
		get() = tabManager.getActiveTab()

	val allTabs: List<ContactTabItem>
		get() = tabManager.getAllTabList()!!

	val subFilterType: Int
		get() = tabManager.getSubFilterType()

	val isRequestSubFilter: Boolean
		get() = (activeTab.tagName == EContactsFilterType.BUDDIES || activeTab.tagName == EContactsFilterType.FRIENDS) &&
				subFilterType == tabManager.getSUBTYPE_REQUESTS()

	val isRequestAvailable: Boolean
		get() = tabManager.getBuddyReqestDataProvider().getItemsCount() > 0 || isRequestSubFilter

	val isNetworkConnected: Boolean
		get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

	val isDataProviderEmpty: Boolean
		get() = getDataProvider().getItemsCount() == 0

	val isDataProviderLoading: Boolean
		get() = getDataProvider().isLoading()

	val isPresenceStatusOffline: Boolean
		get() = BriaGraph.accounts.getAccounts(AccountsFilter.XMPP).none { it.state == ERegistrationState.Registered }

	val isContactFavorite: Boolean
		get() = activeContactId()?.let { BriaGraph.favoritesApi.isFavorite(it) } ?: false

	val loadingString: String
		get() = getString(activeTab.isEmptyTextID)

	val errorDataString: String
		get() = getString(getDataProvider().getErrorDataString())

	val toolbarColor: String
		get() = BriaGraph.settings.getStr(ESetting.ColorBrandTint)

	private val activeItem: IPersonListItem?
		get() = if (activePosition >= 0) getDataProvider().getItemAt(activePosition) else null

	/** What the screens opened for the active row get: its name, kind ("CONTACT_SUB_TYPE") and keys. */
	val activeItemData: Bundle
		get() = Bundle().apply {
			// With no active row, the Bundle stays empty.
			val item = activeItem ?: return@apply
			putString(KEY_NAME, item.displayName)
			// For a device contact or favorite, this reads the contact from storage to get its
			// numbers.
			putStringArrayList(KEY_NUMBERS, ArrayList(numbersOf(item)))
			activeContactId()?.let { putLong(KEY_CONTACT_ID, it) }
			// Any kind other than the three checked here is tagged LOCAL.
			putString(KEY_SUB_TYPE, when (item) {
				is XmppBuddy -> "XMPP"
				is Buddy -> "SIP"
				is LdapContact -> "LDAP"
				else -> "LOCAL"
			})
			// Buddy rows also carry their address and account nickname, which the request, number
			// and add screens read.
			if (item is Buddy) {
				putString(KEY_BUDDY_ADDRESS, item.imAddress)
				putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, item.accountNickname)
			}
		}

	fun getDataProvider(): IContactActionDataProvider<IPersonListItem> = tabManager.getActiveDataProvider()

	fun getPresenceMatcher(): IPresenceMatcher? = activeTab.matcher

	fun setActiveItemPosition(position: Int) {
		activePosition = position
	}

	fun changedFilterTab(tag: EContactsFilterType) {
		// The old tab's search stops before the switch. The active row is then cleared, because
		// its position belonged to the old list.
		getDataProvider().stopSearch()
		tabManager.setActiveTab(tag)
		activePosition = -1
		// Tabs with remote contacts are not filtered here; their search runs through
		// startRemoteProcess.
		if (!activeTab.hasRemoteContact) {
			getDataProvider().filterDataProvider(searchQuery)
		}
		firePresenterEvent(Events.FILTER_TYPE_CHANGED)
		firePresenterEvent(Events.SETUP_SPINER)
	}

	fun setSubFilterType(type: Int) {
		// Choosing the current sub-filter again does nothing and fires no event.
		if (type == subFilterType) return
		tabManager.setSubFilterType(type)
		// Only the online sub-type filters by Online; every other sub-type, the requests one
		// included, filters by All.
		activeTab.dataProvider.filterDataProvider(if (type == tabManager.getSUBTYPE_ONLINE()) BuddyAvailability.Online else BuddyAvailability.All)
		firePresenterEvent(Events.FILTER_TYPE_CHANGED)
	}

	/** Listens to every list and to the tabs' visibility, and loads the active list. */
	fun setupDataProviderSubscription() {
		// Every provider reports its changes to this presenter, not only the active one.
		tabManager.getAllDataProviders().forEach { it.attachWeakListenerV2(this) }
		// The earlier subscription is disposed first, so calling this method again does not add a
		// second handler.
		tabVisibility?.dispose()
		tabVisibility = tabManager.getUpdateTabVisibilityObservable().observeOn(AndroidSchedulers.mainThread()).subscribe({
			if (!activeTab.visibility) {
				// When the active tab becomes hidden, the first visible tab becomes active. If no
				// tab is visible, the active tab stays as it is.
				allTabs.firstOrNull { it.visibility }?.let { tabManager.setActiveTab(it.tagName) }
				firePresenterEvent(Events.FILTER_TYPE_CHANGED)
			}
			firePresenterEvent(Events.UPDATE_TAB_VISIBILITY)
			firePresenterEvent(Events.SETUP_VISIBILITY)
		}, { CrashInDebug.with(TAG, it) })
		if (!activeTab.hasRemoteContact) {
			getDataProvider().filterDataProvider(searchQuery)
		}
	}

	override fun onDataProviderChanged() {
		// Fires for a change in any provider, including the providers of inactive tabs.
		firePresenterEvent(Events.LIST_UPDATED)
		firePresenterEvent(Events.SETUP_VISIBILITY)
	}

	fun viewDetailsScreen() {
		if (activeItem != null) firePresenterEvent(Events.SHOW_DETAILS_SCREEN, activeItemData)
	}

	fun viewEditScreen() {
		val item = activeItem ?: return
		// Buddies open their own edit screen. Every other row opens the contact editor with the
		// action set to ACTION_EDIT.
		if (item is Buddy) {
			firePresenterEvent(Events.SHOW_BUDDY_EDIT_SCREEN, activeItemData)
		} else {
			firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, activeItemData.apply {
				putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
			})
		}
	}

	/**
	 * Calls the active row: its remembered favorite number, its only number, or after a choice among its numbers;
	 * an XMPP buddy's numbers are chosen on their own screen.
	 */
	fun handleFavoriteView() {
		val item = activeItem ?: return
		if (item is XmppBuddy) return firePresenterEvent(Events.SHOW_XMPP_BUDDY_NUMBERS, activeItemData)
		// A device contact that is not yet a favorite gets a temporary FavoriteDataItem with no
		// preferred action, so it can still reach the choice dialog.
		val favorite = (item as? FavoriteDataItem) ?: activeContactId()?.let { FavoriteDataItem(it, item.displayName, 0, null) }
		val numbers = numbersOf(item)
		when {
			// A remembered choice, written by updateFavoriteCallChoice as action 1 with a number,
			// is used before any of the row's numbers.
			favorite != null && favorite.preferredAction != 0 && favorite.preferredNumber != null -> directlyCallFavorite(favorite, favorite.preferredNumber)
			numbers.isEmpty() -> firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoNumberToCall))
			// With exactly one number, or with no favorite, as for a buddy or LDAP row, the first
			// number is called at once. For example, an LDAP row with three phones calls the first
			// of them.
			numbers.size == 1 || favorite == null -> call(numbers[0], item.displayName)
			else -> firePresenterEvent(Events.FAVORITE_CALL_OPTION_DIALOG, Bundle().apply {
				putParcelable("KEY_FAVORITE_ITEM", favorite)
				putParcelableArrayList("KEY_FAVORITE_NUMBERS", ArrayList(numbers.map { ArrayListItem(favorite.name, it) }))
			})
		}
	}

	/**
	 * Both this check and the IM key below depend on the row position set by
	 * setActiveItemPosition.
	 */
	fun canSendImActiveItem() = activePosition >= 0 && getDataProvider().checkIMAvailableForContact(activePosition)

	fun sendIm() {
		firePresenterEvent(Events.SHOW_IM_CONVERSATION, activeItemData.apply {
			// Adds the provider's IM key for the active position to the row's data.
			putString(KEY_IM_KEY, getDataProvider().makeKeyForSendIm(activePosition))
		})
	}

	fun addContactToFavorite() {
		val id = activeContactId() ?: return
		// activeItem is not null here, because a contact id comes only from an active row.
		BriaGraph.favoritesApi.add(FavoriteDataItem(id, activeItem!!.displayName, 0, null))
	}

	/** Removes the active row from the favorites; the removal can be undone. */
	fun deleteActiveItemFromFavorite() {
		val id = activeContactId() ?: return
		// The favorite is looked up before it is removed, so the undo event can carry the whole
		// item, remembered number included.
		val favorite = BriaGraph.favoritesApi.getAll().firstOrNull { it.contactId == id } ?: return
		BriaGraph.favoritesApi.remove(id)
		firePresenterEvent(Events.SHOW_UNDO_ACTION_FOR_REMOVE, favorite)
	}

	fun undoFavoriteRemove(favorite: FavoriteDataItem) = BriaGraph.favoritesApi.add(favorite)

	fun clearAllFavorites() = BriaGraph.favoritesApi.clear()

	fun canDeleteActiveItem() = activePosition >= 0 && getDataProvider().canDeleteActiveItem(activePosition)

	fun deleteActiveItem() {
		// The position is copied first, because activePosition is reset before the event fires.
		val position = activePosition
		if (position < 0) return
		getDataProvider().removeActiveItem(position)
		// Reset because the old position would now point at a different row.
		activePosition = -1
		firePresenterEvent(Events.REMOVED_ACTIVE_ITEM, position)
	}

	/** Remembers [number] as the favorite's choice, or forgets the choice. */
	fun updateFavoriteCallChoice(favorite: FavoriteDataItem, number: String?, remember: Boolean) {
		// Writes only while the contact is still a favorite, so a choice in the dialog never adds
		// a new favorite. It writes action 1 with the number, or 0 with null when the choice is
		// not to be remembered.
		if (BriaGraph.favoritesApi.isFavorite(favorite.contactId)) {
			BriaGraph.favoritesApi.add(FavoriteDataItem(favorite.contactId, favorite.name, if (remember) 1 else 0, if (remember) number else null))
		}
	}

	fun directlyCallFavorite(favorite: FavoriteDataItem, number: String) = call(number, favorite.name)

	fun acceptAllBuddyRequests() = BriaGraph.buddyRequests.acceptAll(BriaGraph.accounts)

	fun declineAllBuddyRequests() = BriaGraph.buddyRequests.declineAll(BriaGraph.accounts)

	fun areRequestsButtonsVisible() = isRequestSubFilter && !isDataProviderEmpty

	/** The XMPP accounts and the SIP accounts with IM and presence. */
	fun getAllBuddyAddableAccounts(): List<Account> =
			BriaGraph.accounts.getAccounts(AccountsFilter.XMPP) + BriaGraph.sipBuddyAccounts.getAccounts()

	fun initSearch(query: String) {
		// The query is stored so that a later tab switch filters with it again.
		searchQuery = query
		getDataProvider().filterDataProvider(query)
	}

	fun clearAllSearchData() {
		searchQuery = ""
		getDataProvider().filterDataProvider("")
	}

	/**
	 * Unlike initSearch, this does not store the query.
	 */
	fun startRemoteProcess(query: String) = getDataProvider().filterDataProvider(query)

	fun stopRemoteProcess() = getDataProvider().stopSearch()

	/**
	 * Only device contacts and favorites give an id.
	 */
	private fun activeContactId(): Long? = when (val item = activeItem) {
		is ContactDataItem -> item.id
		is FavoriteDataItem -> item.contactId
		else -> null
	}

	private fun numbersOf(item: IPersonListItem): List<String> {
		// Contact storage is used only when the item is the active row, because the id belongs to
		// that row. Any other item falls back to its own kind: a buddy gives its IM address, and
		// an LDAP contact its phones.
		val id = activeContactId().takeIf { item === activeItem }
		return when {
			// The numbers are the phones followed by the SIP address; a contact that is no longer
			// found gives none.
			id != null -> BriaGraph.contactsApi.contact.byId(id).withAllData().asMaybe().blockingGet()
					?.let { c -> c.phones.map { it.number } + listOfNotNull(c.sipAddress) } ?: emptyList()
			item is Buddy -> listOf(item.imAddress)
			item is LdapContact -> item.phones
			else -> emptyList()
		}
	}

	private fun call(number: String, name: String) {
		// Only a buddy row passes its account; every other row passes null.
		val account = (activeItem as? Buddy)?.accountNickname
		if (!BriaGraph.phoneCtrl.call(number, account, name, CallData.ECallType.Generic)) {
			// A call that fails to start shows the phone controller's last error description as a
			// toast.
			firePresenterEvent(Events.SHOW_TOAST, BriaGraph.phoneCtrl.lastError.description)
		}
	}

	companion object {
		private const val TAG = "ContactListPresenter"
		/**
		 * These keys are shared with the screens opened from the list, which read the same Bundle
		 * entries.
		 */
		const val KEY_CONTACT_ID = "CONTACT_ID"
		const val KEY_NAME = "CONTACT_NAME"
		const val KEY_NUMBERS = "CONTACT_NUMBERS"
		const val KEY_SUB_TYPE = "CONTACT_SUB_TYPE"
		const val KEY_BUDDY_ADDRESS = "BUDDY_ADDRESS"
		const val KEY_IM_KEY = "IM_KEY"
	}
}

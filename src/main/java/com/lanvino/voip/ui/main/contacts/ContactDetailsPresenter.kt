package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.contacts.buddy.accept
import com.lanvino.common.controller.contacts.buddy.decline
import com.lanvino.common.modules.BriaGraph
import com.rendator.sdk.XmppRoster
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

/** The logic of the small screens that the contacts list opens: details, buddy requests, pickers. */
class ContactDetailsPresenter : AbstractPresenter() {

	/** The name and the lines below it (numbers, SIP address, buddy address and presence) of the screen's person. */
	fun details(args: Bundle): Pair<String, List<String>> {
		if (args.containsKey(ContactListPresenter.KEY_CONTACT_ID)) {
			val contact = BriaGraph.contactsApi.contact.byId(args.getLong(ContactListPresenter.KEY_CONTACT_ID)).withAllData().asMaybe().blockingGet()
			if (contact != null) {
				return Pair(contact.displayName ?: "", contact.phones.map { it.number } + listOfNotNull(contact.sipAddress))
			}
		}
		val address = args.getString(ContactListPresenter.KEY_BUDDY_ADDRESS)
		val lines = args.getStringArrayList(ContactListPresenter.KEY_NUMBERS) ?: emptyList<String>()
		val presence = address?.let { BriaGraph.buddies.find(it) }?.let { getString(if (it.isOnline) R.string.tOnline else R.string.tOffline) }
		return Pair(args.getString(ContactListPresenter.KEY_NAME) ?: address ?: "", (lines + listOfNotNull(presence)).distinct())
	}

	fun acceptRequest(address: String) = request(address)?.let { BriaGraph.buddyRequests.accept(it, BriaGraph.accounts) }

	fun declineRequest(address: String) = request(address)?.let { BriaGraph.buddyRequests.decline(it, BriaGraph.accounts) }

	private fun request(address: String) = BriaGraph.buddyRequests.getRequests().firstOrNull { it.jid.toString() == address }

	/** Asks the server of the XMPP account (nickname or user@domain) to add [address] to its roster. */
	fun addXmppBuddy(account: String, address: String, name: String) {
		BriaGraph.accounts.getAccounts(AccountsFilter.XMPP).firstOrNull { it.nickname == account || it.identifier == account }
				?.sdkXmppAccount?.let { XmppRoster.get(it).addRosterItem(address, name) }
	}

	/** The device contacts that are not favorites yet. */
	fun favoriteCandidates() = BriaGraph.contactsApi.getAll().filter { !BriaGraph.favoritesApi.isFavorite(it.id) }
			.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayName ?: "" })

	fun addFavorite(contactId: Long, name: String) = BriaGraph.favoritesApi.add(FavoriteDataItem(contactId, name, 0, null))

	/** The accounts to choose from; filter 2 keeps the ones buddies can be added to (XMPP, SIP with IM). */
	fun accounts(filter: Int): List<Account> = BriaGraph.accounts.getAccounts(if (filter == 2) BUDDY_ADDABLE else AccountsFilter.ALL)

	private companion object {
		val BUDDY_ADDABLE = AccountsFilter.XMPP.let { xmpp ->
			com.lanvino.common.controller.accounts.core.filters.IAccountsFilter {
				xmpp.pass(it) || it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence)
			}
		}
	}
}

package com.lanvino.common.controller.contacts.buddy

import android.net.Uri
import com.lanvino.common.controller.contacts.local.ContactsApi
import io.reactivex.Observable

/** The SIP buddies: device contacts with a SIP address, for each SIP account with IM and presence. */
class SipBuddies(private val contactsApi: ContactsApi, private val sipBuddyAccounts: SipBuddyAccounts) {
	val changes: Observable<Uri> get() = contactsApi.changes

	fun getAllBuddies(): List<SipBuddy> = sipBuddyAccounts.getAccounts().flatMap { account ->
		contactsApi.getAll().filter { !it.sipAddress.isNullOrEmpty() }
				.map { SipBuddy(it.sipAddress!!, it.displayName ?: it.sipAddress, account.nickname) }
	}

	/** The buddy of this SIP address, or null. */
	fun find(imAddress: String) = getAllBuddies().firstOrNull { it.imAddress == imAddress }

	/** The buddy of this device contact's SIP address, or null. */
	fun findForContact(contactId: Long) = contactsApi.contact.byId(contactId).asMaybe().blockingGet()?.sipAddress?.let { find(it) }
}

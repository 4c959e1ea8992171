/*
 * Loads the device contact named in the arguments when the action is ACTION_EDIT and saves the
 * form into it. When no contact was loaded, save adds a new one instead. ContactEditScreen calls
 * load before it reads contact.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/** Adds a device contact (ACTION_ADD) or edits the one of "CONTACT_ID" (ACTION_EDIT). */
class ContactEditPresenter : AbstractPresenter() {
	var contact: Contact? = null
		private set

	fun load(args: Bundle?) {
		// Any other action, or no arguments at all, leaves contact null. A contact id that finds
		// nothing also leaves it null, so save adds.
		if (args?.getString(KEY_SCREEN_ACTION) == ACTION_EDIT) {
			contact = BriaGraph.contactsApi.contact.byId(args.getLong(ContactListPresenter.KEY_CONTACT_ID)).withAllData().asMaybe().blockingGet()
		}
	}

	/** Saves the fields; false when no name is given. */
	fun save(firstName: String, lastName: String, phone: String, sipAddress: String): Boolean {
		// Either name alone is enough; only when both are blank is nothing saved.
		if (firstName.isBlank() && lastName.isBlank()) return false
		// At most one phone is saved. For example, " 555 " becomes ["555"], and a blank field
		// gives an empty list.
		val phones = listOf(phone.trim()).filter { it.isNotEmpty() }
		val current = contact
		if (current == null) {
			BriaGraph.contactsApi.add(firstName.trim(), lastName.trim(), phones, sipAddress.trim())
		} else {
			BriaGraph.contactsApi.update(current, firstName.trim(), lastName.trim(), phones, sipAddress.trim())
		}
		return true
	}

	companion object {
		const val KEY_SCREEN_ACTION = "KEY_SCREEN_ACTION"
		const val ACTION_ADD = "ACTION_ADD"
		const val ACTION_EDIT = "ACTION_EDIT"
		const val KEY_ACCOUNT_NICKNAME = "KEY_ACCOUNT_NICKNAME"
	}
}

/*
 * A form for a device contact's first and last name, one phone and a SIP address. onCreate has the
 * presenter load the contact when editing and fills the fields from it. Save passes the raw text
 * to the presenter, which trims it. The screen closes only when a name was given; otherwise it
 * shows a toast and stays open.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** Adds or edits a device contact: names, a phone number and a SIP address. */
@Layout(R.layout.contact_edit_screen)
class ContactEditScreen : AbstractScreen<ContactEditPresenter>() {
	@InjectView(R.id.contact_edit_first_name)
	private lateinit var firstName: EditText
	@InjectView(R.id.contact_edit_last_name)
	private lateinit var lastName: EditText
	@InjectView(R.id.contact_edit_phone)
	private lateinit var phone: EditText
	@InjectView(R.id.contact_edit_sip)
	private lateinit var sip: EditText
	@Clickable
	@InjectView(R.id.contact_edit_save)
	private lateinit var save: View

	override fun getPresenterClass() = ContactEditPresenter::class.java

	/**
	 * Depends on the contact loaded in onCreate; when none is loaded, the add title shows.
	 */
	override fun getTitle(): String = getString(if (presenter.contact == null) R.string.tAddContact else R.string.tEditContact)

	override fun onCreate(args: Bundle?) {
		presenter.load(args)
		presenter.contact?.let {
			firstName.setText(it.firstName)
			lastName.setText(it.lastName)
			// Only the contact's first phone is shown, and only that one field is sent back on
			// save.
			phone.setText(it.phones.firstOrNull()?.number)
			sip.setText(it.sipAddress)
		}
	}

	override fun onClick(v: View) {
		if (v.id == R.id.contact_edit_save) {
			// The presenter's answer decides between closing the screen and staying with a toast.
			if (presenter.save(firstName.text.toString(), lastName.text.toString(), phone.text.toString(), sip.text.toString())) {
				mCoordinator.flow().goUp()
			} else {
				toastShort(R.string.tContactNameMissing)
			}
		}
	}
}

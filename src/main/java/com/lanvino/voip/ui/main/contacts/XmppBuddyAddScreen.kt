/*
 * Takes an address and an optional name, asks the presenter to add that buddy to the account named
 * in the arguments, and then closes. A missing account in the arguments becomes an empty string.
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

/** Adds an XMPP buddy to the roster of the account "KEY_ACCOUNT_NICKNAME". */
@Layout(R.layout.xmpp_buddy_add_screen)
class XmppBuddyAddScreen : AbstractScreen<ContactDetailsPresenter>() {
	@InjectView(R.id.xmpp_buddy_add_address)
	private lateinit var address: EditText
	@InjectView(R.id.xmpp_buddy_add_name)
	private lateinit var name: EditText
	@Clickable
	@InjectView(R.id.xmpp_buddy_add_button)
	private lateinit var add: View
	private var account = ""

	override fun getPresenterClass() = ContactDetailsPresenter::class.java

	override fun getTitle(): String = getString(R.string.tAddBuddy)

	override fun onCreate(args: Bundle?) {
		account = args?.getString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME) ?: ""
	}

	override fun onClick(v: View) {
		// The address is trimmed before it is checked and sent.
		val jid = address.text.toString().trim()
		// The only check is that an '@' appears somewhere. For example, user@host passes, while
		// user alone shows a toast and keeps the screen open.
		if (v.id == R.id.xmpp_buddy_add_button && jid.contains('@')) {
			// An empty name falls back to the address itself.
			presenter.addXmppBuddy(account, jid, name.text.toString().trim().ifEmpty { jid })
			mCoordinator.flow().goUp()
		} else if (v.id == R.id.xmpp_buddy_add_button) {
			toastShort(R.string.tInvalidBuddyAddress)
		}
	}
}

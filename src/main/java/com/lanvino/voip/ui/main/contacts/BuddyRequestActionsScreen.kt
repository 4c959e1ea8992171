/*
 * Reuses the contact display layout and shows its accept and decline buttons. It answers the
 * request of the buddy address in its arguments through the presenter, then closes.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.View
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.voip.R

/** A buddy request: accept or decline it. */
@Layout(R.layout.contact_display_screen)
class BuddyRequestActionsScreen : ContactDisplayScreen() {
	@Clickable
	@InjectView(R.id.contact_display_accept)
	private lateinit var accept: View
	@Clickable
	@InjectView(R.id.contact_display_decline)
	private lateinit var decline: View

	override fun getTitle(): String = getString(R.string.tBuddyRequest)

	override fun onCreate(args: Bundle?) {
		super.onCreate(args)
		accept.visibility = View.VISIBLE
		decline.visibility = View.VISIBLE
	}

	override fun onClick(v: View) {
		// Without a buddy address in the arguments, neither button does anything and the screen
		// stays open.
		val address = args.getString(ContactListPresenter.KEY_BUDDY_ADDRESS) ?: return
		when (v.id) {
			R.id.contact_display_accept -> presenter.acceptRequest(address)
			R.id.contact_display_decline -> presenter.declineRequest(address)
			else -> return
		}
		// Reached only when one of the two buttons matched; any other view returns before this.
		mCoordinator.flow().goUp()
	}
}

/*
 * Contact list screen for BroadWorks contacts, built on ContactListScreen with its own presenter,
 * layout and menu. It adds an operations popup to the inherited options dialog.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.view.Gravity

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListScreen

@Layout(R.layout.contact_list_screen)
@Menu(R.menu.contact_list_menu)
class BroadWorksContactListScreen : ContactListScreen<BroadWorksContactListPresenter>() {

	override fun getPresenterClass() = BroadWorksContactListPresenter::class.java

	override fun showOptionsDialog() {
		super.showOptionsDialog()

		// The extra popup appears only when the active tab's tag is the BroadWorks filter,
		// compared by identity, and an item view is selected. It is anchored below that view,
		// centred horizontally.
		if ((presenter.activeTab.tagName === GlobalConstants.EContactsFilterType.BROADWORKS) && (mActiveItemView != null)) {
			showPopupMenu(
				R.menu.ldap_contact_list_operations,
				mActiveItemView!!,
				Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
			)
		}
	}
}

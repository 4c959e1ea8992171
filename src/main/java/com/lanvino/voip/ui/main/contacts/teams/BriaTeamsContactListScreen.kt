/*
 * A contact list screen that uses the Teams presenter and, while the team filter tab is active,
 * replaces the base options dialog with a teams-specific popup menu anchored to the active item.
 */
package com.lanvino.voip.ui.main.contacts.teams

import android.view.Gravity

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.util.GlobalConstants
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactListScreen

@Layout(R.layout.contact_list_screen)
@Menu(R.menu.contact_list_menu)
class BriaTeamsContactListScreen : ContactListScreen<BriaTeamsContactListPresenter>() {

    override fun getPresenterClass() = BriaTeamsContactListPresenter::class.java

    override fun showOptionsDialog() {
        if (presenter.activeTab.tagName == GlobalConstants.EContactsFilterType.TEAM) {
            // If no item view is active, nothing is shown, and the base dialog is not used either.
            mActiveItemView?.let{
                showPopupMenu(R.menu.teams_contact_list_operations,it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            }
        } else {
            super.showOptionsDialog()
        }
    }
}

/*
 * Runs the contacts screen against the platform contacts provider that ContactListScreenTestBase
 * registers. Contacts are written through BriaGraph.contactsApi, the launcher is started, and rows
 * are read from the laid-out list. The tests cover sort and display settings, search, add and
 * edit, favorites with undo, the missing-permission state, and the tabs each setting shows.
 * Settings a test changes are set back at its end because BriaGraph outlives a single test.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.ContactsContract
import android.support.design.widget.TabLayout
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.providers.contacts.ContactsProvider2
import com.kennyc.view.MultiStateView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.adapters.ContactViewHolder
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ContactListScreenTest : ContactListScreenTestBase() {
	@Test
	fun contactsTabListsDeviceContactsSortedAndNamedBySettings() {
		addContacts()
		launch()
		// Default settings show the first name first and sort by it.
		assertEquals(listOf("Anna Young", "Mark Brown", "Zoe Adams"), rows())

		// Ends the activity so the changed settings apply to a fresh launch.
		controller.pause().stop().destroy()
		BriaGraph.settings[ESetting.ContactSortOrder] = 1
		BriaGraph.settings[ESetting.ContactDisplayOrder] = 1
		launch()
		// With both orders at 1, the surname leads and decides the order.
		assertEquals(listOf("Adams Zoe", "Brown Mark", "Young Anna"), rows())
		// Set back to 0 for later tests.
		BriaGraph.settings[ESetting.ContactSortOrder] = 0
		BriaGraph.settings[ESetting.ContactDisplayOrder] = 0
	}

	@Test
	fun searchFiltersByNameAndNumberAndARowOpensTheContactDisplay() {
		addContacts()
		launch()
		toolbarAction(R.id.mi_search)
		val input = find<android.view.ViewGroup>(R.id.contacts_list_screen_search_view).getChildAt(0) as EditText
		// ma matches only Mark Brown's name.
		input.setText("ma")
		idle()
		assertEquals(listOf("Mark Brown"), rows())
		input.setText("5551")
		idle()
		// A number query matches Zoe's 5551, and the row's note shows the matched number.
		assertEquals(listOf("Zoe Adams"), rows())
		assertEquals("Phone: 5551", row(0).itemAdditionalNote.text.toString())

		// Clicking a row opens the contact display with that contact's name and number.
		row(0).itemView.performClick()
		idle()
		assertEquals("Zoe Adams", find<TextView>(R.id.contact_display_name).text.toString())
		assertEquals("5551", find<TextView>(R.id.contact_display_details).text.toString())
	}

	@Test
	fun addAndEditChangeTheDeviceContact() {
		launch()
		// The toolbar's add action opens the edit form; saving it writes a device contact.
		toolbarAction(R.id.mi_add_contact)
		idle()
		find<EditText>(R.id.contact_edit_first_name).setText("Lea")
		find<EditText>(R.id.contact_edit_last_name).setText("Stone")
		find<EditText>(R.id.contact_edit_phone).setText("777")
		find<View>(R.id.contact_edit_save).performClick()
		idle()
		assertEquals(listOf("Lea Stone"), rows())

		row(0).itemView.performLongClick()
		// The long click opens the row's menu. The edit item comes from a fresh inflation of the
		// same menu resource and is passed to the screen's onMenuItemClick.
		screen.onMenuItemClick(popupItem(R.menu.contact_list_operations, R.id.contact_option_edit))
		idle()
		// The form opens filled with the saved number.
		assertEquals("777", find<EditText>(R.id.contact_edit_phone).text.toString())
		find<EditText>(R.id.contact_edit_last_name).setText("Rock")
		find<EditText>(R.id.contact_edit_phone).setText("778")
		find<View>(R.id.contact_edit_save).performClick()
		idle()
		assertEquals(listOf("Lea Rock"), rows())
		val contact = BriaGraph.contactsApi.getAll().single()
		// Editing replaced the number instead of adding a second one.
		assertEquals(listOf("778"), contact.phones.map { it.number })
	}

	@Test
	fun addToFavoritesAndRemoveWithUndo() {
		addContacts()
		launch()
		// Position 1 is Mark Brown in the default first-name order.
		row(1).itemView.performLongClick()
		screen.onMenuItemClick(popupItem(R.menu.contact_list_operations, R.id.contact_option_add_favorite))
		selectTab(R.string.tFavorites)
		assertEquals(listOf("Mark Brown"), rows())

		row(0).itemView.performLongClick()
		screen.onMenuItemClick(popupItem(R.menu.favorite_list_operations, R.id.contact_option_remove_favorite))
		idle()
		assertEquals(emptyList<String>(), rows())
		// Removing a favorite shows an undo bar; its second child is the control that restores the
		// favorite.
		val undo = screen.getUndoAction()
		assertEquals(View.VISIBLE, undo.visibility)
		undo.getChildAt(1).performClick()
		idle()
		assertEquals(listOf("Mark Brown"), rows())
	}

	@Test
	fun withoutTheContactsPermissionTheScreenShowsItsPermissionState() {
		// The permission is denied before launch, so the screen loads without access and shows the
		// error state with no rows.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS)
		addContacts()
		launch()
		assertEquals(MultiStateView.VIEW_STATE_ERROR, find<MultiStateView>(R.id.multi_state_view).viewState)
		assertEquals(0, list.adapter!!.itemCount)

		find<View>(R.id.multi_state_permission_button).performClick()
		// The button asks for READ_CONTACTS alone. Granting it and handing the result to the
		// activity reloads all three contacts.
		val request = shadowOf(activity).lastRequestedPermission
		assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
		idle()
		assertEquals(3, list.adapter!!.itemCount)
	}

	@Test
	fun tabsAppearAndHideWithTheirSettings() {
		launch()
		assertEquals(listOf("Contacts", "Favorites"), tabTexts())
		BriaGraph.settings[ESetting.FeatureImps] = true
		idle()
		// With FeatureImps on, Buddies sits between Contacts and Favorites.
		assertEquals(listOf("Contacts", "Buddies", "Favorites"), tabTexts())
		BriaGraph.settings[ESetting.ImPresence] = false
		idle()
		// ImPresence off hides Buddies again even with FeatureImps on.
		assertEquals(listOf("Contacts", "Favorites"), tabTexts())
		BriaGraph.settings[ESetting.FeatureImps] = false
		BriaGraph.settings[ESetting.ImPresence] = true
	}
}

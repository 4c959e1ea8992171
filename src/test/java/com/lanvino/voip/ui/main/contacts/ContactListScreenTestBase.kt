/*
 * Gives the contacts tests a shared setup. Before each test the contacts provider is registered
 * and both contact permissions are granted. launch starts MainActivity, and idle runs the main
 * looper and lays out the window so list rows get bound. After each test the activity is closed
 * and favorites and device contacts are cleared. Helpers that touch views go through activity, so
 * launch must have run first.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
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
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the launcher on the contacts list and reads its rows, tabs and views. */
abstract class ContactListScreenTestBase {
	/**
	 * Set by launch; reading activity before that throws.
	 */
	protected lateinit var controller: ActivityController<MainActivity>
	protected val activity get() = controller.get()

	@Before
	fun setUp() {
		// Registers the platform contacts provider under the ContactsContract authority, so
		// contact reads and writes reach a real provider.
		Robolectric.setupContentProvider(ContactsProvider2::class.java, ContactsContract.AUTHORITY)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
	}

	@After
	fun tearDown() {
		// Tests that never launched leave controller unset, hence the check.
		if (::controller.isInitialized) controller.pause().stop().destroy()
		BriaGraph.favoritesApi.clear()
		// Deletes every contact by id so each test starts with an empty provider.
		BriaGraph.contactsApi.getAll().forEach { BriaGraph.contactsApi.delete(it.id) }
	}

	protected fun launch() {
		controller = Robolectric.buildActivity(MainActivity::class.java).setup()
		idle()
	}

	/**
	 * Runs two rounds. Each idles the looper, then measures and lays out the window at 720 by 1280
	 * so the RecyclerView binds rows. The second round runs any work queued during the first
	 * layout.
	 */
	protected fun idle() = repeat(2) {
		shadowOf(Looper.getMainLooper()).idle()
		activity.window.decorView.run {
			measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
			layout(0, 0, 720, 1280)
		}
	}

	/**
	 * !! throws if the id is not in the current layout.
	 */
	protected fun <T : View> find(id: Int): T = activity.findViewById<T>(id)!!

	protected val list get() = find<RecyclerView>(R.id.multi_state_list)

	/**
	 * The cast throws if that position is not laid out within 720 by 1280.
	 */
	protected fun row(position: Int) = list.findViewHolderForAdapterPosition(position) as ContactViewHolder

	protected fun rows() = (0 until list.adapter!!.itemCount).map { "${row(it).itemName1.text} ${row(it).itemName2.text}".trim() }

	/**
	 * Reaches the ContactListScreen through the accept-all button's click listener; the cast holds
	 * only while that listener is the screen itself.
	 */
	protected val screen get() = shadowOf(find<View>(R.id.contacts_list_screen_accept_all)).onClickListener as ContactListScreen<*>

	/**
	 * Inflates the menu into a fresh popup anchored to the list and returns the item; the popup is
	 * never shown.
	 */
	protected fun popupItem(menu: Int, id: Int) = PopupMenu(activity, list).apply { inflate(menu) }.menu.findItem(id)

	protected fun toolbarAction(id: Int) = find<Toolbar>(R.id.screen_toolbar).menu.performIdentifierAction(id, 0)

	protected fun selectTab(text: Int) {
		val tabs = find<TabLayout>(R.id.contacts_list_screen_tabs)
		(0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == activity.getString(text) }.select()
		idle()
	}

	protected fun tabTexts(): List<String> {
		val tabs = find<TabLayout>(R.id.contacts_list_screen_tabs)
		return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
	}

	protected fun addContacts() {
		// Mark Brown has two numbers; the others have one each.
		BriaGraph.contactsApi.add("Zoe", "Adams", listOf("5551"), null)
		BriaGraph.contactsApi.add("Anna", "Young", listOf("5552"), null)
		BriaGraph.contactsApi.add("Mark", "Brown", listOf("5553", "5554"), null)
	}
}

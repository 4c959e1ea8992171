/*
 * Runs the contacts screen's BroadWorks and Genband tabs against XsiServer and GenbandServer. Both
 * servers start when each test instance is made and stop after the test. A test fills a server
 * with users and entries, switches its feature on and points it at the server's URL. It then adds
 * SIP account ann at dir.test with a right or wrong password, launches, and polls the rows or the
 * no-data text. Cleanup removes all accounts, empties Registrar.SIP and switches both features off
 * again.
 */
package com.lanvino.voip.ui.main.contacts

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import com.lanvino.standin.GenbandServer
import com.lanvino.standin.XsiServer
import com.lanvino.voip.R
import com.rendator.sdk.standin.Registrar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The BroadWorks and Genband directory tabs over their stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class DirectoryTabsTest : ContactListScreenTestBase() {
	/**
	 * Cast to Accounts for addAccount, removeAccount and updateAccount.
	 */
	private val accounts get() = BriaGraph.accounts as Accounts
	private val xsi = XsiServer.start()
	private val genband = GenbandServer.start()

	@After
	fun cleanUp() {
		xsi.stop()
		genband.stop()
		accounts.accounts.forEach { accounts.removeAccount(it) }
		Registrar.SIP.clear()
		set(ESetting.BroadWorksEnabled, false)
		set(ESetting.FeatureGenband, false)
	}

	/**
	 * Always user ann at dir.test. The password decides whether the servers accept her, and
	 * enabled false lets a test switch the account on later.
	 */
	private fun account(password: String, enabled: Boolean = true): Account = accounts.addAccount(EAccountType.Sip, mapOf(
			EAccountSetting.UserName to "ann", EAccountSetting.Domain to "dir.test", EAccountSetting.Password to password,
			EAccountSetting.AccountName to "ann"), enabled)

	/**
	 * Polls every 20 ms for up to five seconds, idling each time, and returns silently on timeout;
	 * callers assert afterwards.
	 */
	private fun waitFor(condition: () -> Boolean) {
		val deadline = System.currentTimeMillis() + 5000
		idle()
		while (!condition() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20)
			idle()
		}
	}

	/** Sets [key] in the graph's settings and in this test's application's, which the tab layout reads (the graph outlives a test). */
	private fun set(key: ESetting, value: Any) {
		BriaGraph.settings[key] = value
		Settings.get(RuntimeEnvironment.getApplication())[key] = value
	}

	private fun awaitRows(expected: List<String>) {
		// Waiting first and asserting after puts the last rows seen into the failure message.
		waitFor { rows() == expected }
		assertEquals(expected, rows())
	}

	/**
	 * The search view's first child is its text field.
	 */
	private fun search(text: String) =
			(find<ViewGroup>(R.id.contacts_list_screen_search_view).getChildAt(0) as EditText).setText(text)

	private fun startBroadWorks() {
		xsi.addUser("ann@dir.test", "pw")
		xsi.addEntry("ada@dir.test", "Ada", "Smith", "4001")
		xsi.addEntry("bob@dir.test", "Bob", "Jones", "4002")
		set(ESetting.BroadWorksEnabled, true)
		set(ESetting.BroadWorksXsiUrl, xsi.url())
	}

	private fun startGenband() {
		genband.addUser("ann@dir.test", "pw")
		// The last argument is true only for Bob, who alone stays under the online filter in the
		// friends test.
		genband.addFriend("ann@dir.test", "bob@dir.test", "Bob", "Jones", "4002", true)
		genband.addFriend("ann@dir.test", "cy@dir.test", "Cy", "White", "4003", false)
		// Directory entries, unlike friends, are what the Directory tab's search finds.
		genband.addDirectoryEntry("dan@dir.test", "Dan", "Stone", "5001")
		genband.addDirectoryEntry("eve@dir.test", "Eve", "Black", "5002")
		set(ESetting.FeatureGenband, true)
		set(ESetting.GenbandServerUrl, genband.url())
	}

	@Test
	fun theBroadWorksTabListsAndSearchesTheEnterpriseDirectory() {
		startBroadWorks()
		account("pw")
		launch()
		selectTab(R.string.tDirectory)
		awaitRows(listOf("Ada Smith", "Bob Jones"))
		toolbarAction(R.id.mi_search)
		// Upper-case SMI still finds Smith.
		search("SMI")
		awaitRows(listOf("Ada Smith"))
	}

	@Test
	fun aRefusingXsiServerOrNoAccountShowsTheBroadWorksError() {
		startBroadWorks()
		launch()
		// With no account, the tab shows tServerUnavailable.
		selectTab(R.string.tDirectory)
		val noData = activity.findViewById<TextView>(R.id.multi_state_no_data)
		waitFor { noData.text == activity.getString(R.string.tServerUnavailable) }
		assertEquals(activity.getString(R.string.tServerUnavailable), noData.text)
		account("wrong")
		// Leaving and re-entering the tab makes it load again, now with the wrong-password
		// account.
		selectTab(R.string.tSwitchToContacts)
		selectTab(R.string.tDirectory)
		// Waits until the presenter stops loading, so the empty list is the finished result.
		waitFor { !screen.presenter.isDataProviderLoading }
		assertEquals(0, list.adapter!!.itemCount)
		assertEquals(activity.getString(R.string.tServerUnavailable), noData.text)
	}

	@Test
	fun aRefusingGenbandServerShowsTheFriendsError() {
		startGenband()
		// A wrong password makes the friends tab show the same unavailable text with no rows.
		account("wrong")
		launch()
		selectTab(R.string.tFriends)
		val noData = activity.findViewById<TextView>(R.id.multi_state_no_data)
		waitFor { noData.text == activity.getString(R.string.tServerUnavailable) }
		assertEquals(0, list.adapter!!.itemCount)
		assertEquals(activity.getString(R.string.tServerUnavailable), noData.text)
	}

	@Test
	fun theFriendsTabListsTheAddressBookAllOrOnline() {
		startGenband()
		account("pw")
		launch()
		selectTab(R.string.tFriends)
		awaitRows(listOf("Bob Jones", "Cy White"))
		// Spinner position 1 drops Cy, whose online flag is false.
		find<Spinner>(R.id.screen_toolbar_left_spinner).setSelection(1)
		awaitRows(listOf("Bob Jones"))
	}

	@Test
	fun withoutASipAccountTheGenbandTabsOpenWithoutTheDirectory() {
		startGenband()
		launch()
		// Without a SIP account there is no Directory tab, though Friends shows.
		assertEquals(listOf("Contacts", "Friends", "Favorites"), tabTexts())
	}

	@Test
	fun theGenbandDirectoryAppearsWithTheSipAccountRegisteredAndFindsEntries() {
		startGenband()
		// The registrar must know ann before the account can register, and the service runs the
		// registration.
		Registrar.SIP.addUser("dir.test", "ann", "pw")
		val service = Robolectric.buildService(ControllersService::class.java).create()
		try {
			// Added disabled, so the first launch has no Directory tab.
			val account = account("pw", enabled = false)
			launch()
			assertEquals(listOf("Contacts", "Friends", "Favorites"), tabTexts())
			accounts.updateAccount(account, emptyMap(), enabled = true)
			// Enabling the account lets it register, after which the tab list grows to four.
			waitFor { account.state == ERegistrationState.Registered && tabTexts().size == 4 }
			assertEquals(listOf("Contacts", "Friends", "Directory", "Favorites"), tabTexts())
			selectTab(R.string.tDirectory)
			assertEquals(View.VISIBLE, find<View>(R.id.contacts_list_screen_search_view).visibility)
			search("sto")
			awaitRows(listOf("Dan Stone"))
		} finally {
			// Destroyed even when an assertion fails.
			service.destroy()
		}
	}
}

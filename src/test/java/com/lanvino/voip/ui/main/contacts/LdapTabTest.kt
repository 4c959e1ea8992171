/*
 * Starts an in-memory UnboundID LDAP server holding two people under dc=example,dc=com and points
 * the app's LDAP settings at it. It then opens the contacts screen's Directory tab and searches.
 * The server and the LDAP feature are shut off in a finally block, so a failed assertion still
 * leaves them off.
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LdapTabTest : ContactListScreenTestBase() {
	@Test
	fun theLdapTabFindsEntriesInTheLdapServer() {
		val server = InMemoryDirectoryServer(InMemoryDirectoryServerConfig("dc=example,dc=com").apply {
			// Port 0 lets the system pick a free port, read back as listenPort once the server is
			// listening.
			setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0))
		})
		// The base entry goes in first because the people entries sit beneath it.
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example")
		server.add("dn: cn=Ada Smith,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Ada Smith", "givenName: Ada", "sn: Smith", "telephoneNumber: 4001")
		server.add("dn: cn=Bob Jones,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Bob Jones", "givenName: Bob", "sn: Jones", "telephoneNumber: 4002")
		server.startListening()
		try {
			// Settings are written before launch so the screen is built with LDAP on.
			BriaGraph.settings[ESetting.FeatureLdap] = true
			BriaGraph.settings[ESetting.LdapServer] = "localhost:${server.listenPort}"
			BriaGraph.settings[ESetting.LdapBaseDn] = "dc=example,dc=com"
			launch()
			selectTab(R.string.tDirectory)
			assertEquals(View.VISIBLE, find<View>(R.id.contacts_list_screen_search_view).visibility)
			(find<android.view.ViewGroup>(R.id.contacts_list_screen_search_view).getChildAt(0) as EditText).setText("smi")
			// Polls for up to five seconds until the search returns rows, idling between checks,
			// then asserts either way.
			val deadline = System.currentTimeMillis() + 5000
			while (list.adapter!!.itemCount == 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(20)
				idle()
			}
			// smi matches Smith only, so Bob Jones is left out.
			assertEquals(listOf("Ada Smith"), rows())
		} finally {
			server.shutDown(true)
			BriaGraph.settings[ESetting.FeatureLdap] = false
		}
	}
}

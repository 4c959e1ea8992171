package com.lanvino.common.notification

import android.os.Looper

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import com.lanvino.voip.ui.main.MainActivity
import com.rendator.sdk.VoicemailServer
import com.rendator.sdk.standin.Registrar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

import java.util.concurrent.TimeUnit

/** Notifications and the voicemail badge in the running program: the service started, an account registered on the SIP stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

	private lateinit var service: ServiceController<ControllersService>
	private lateinit var account: Account
	private val accounts get() = BriaGraph.accounts as Accounts

	@Before
	fun start() {
		service = Robolectric.buildService(ControllersService::class.java,
				shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create().startCommand(0, 1)
		Registrar.SIP.addUser("sip.test", "bob", "secret")
		account = accounts.addAccount(EAccountType.Sip, mapOf(EAccountSetting.UserName to "bob", EAccountSetting.Domain to "sip.test",
				EAccountSetting.Password to "secret", EAccountSetting.VMNumber to "*97"))
		waitFor("registered") { account.state == ERegistrationState.Registered }
	}

	@After
	fun stop() {
		BriaGraph.settings[ESetting.NotificationsEnabled] = true
		accounts.removeAccount(account)
		service.destroy()
		Registrar.SIP.clear()
	}

	@Test
	fun voicemailCountsFromTheServerShowOnTheCallLogTab() {
		val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		fun callLogTab() = launcher.findViewById<android.support.design.widget.TabLayout>(com.lanvino.voip.R.id.main_tabs)
				.let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }.first { it.startsWith("Call log") } }

		assertEquals(1, VoicemailServer.SIP.notifyMessageSummary("sip.test", "bob", 3, 1))
		waitFor("badge 3") { callLogTab() == "Call log 3" }

		VoicemailServer.SIP.notifyMessageSummary("sip.test", "bob", 12, 1)
		waitFor("badge 9+") { callLogTab() == "Call log 9+" }

		VoicemailServer.SIP.notifyMessageSummary("sip.test", "bob", 0, 13)
		waitFor("no badge") { callLogTab() == "Call log" }
	}

	private fun <T> waitFor(what: String, value: () -> T?): T {
		val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
		while (true) {
			shadowOf(Looper.getMainLooper()).idle()
			value()?.takeIf { it != false }?.let { return it }
			assertTrue("timed out waiting for $what", System.nanoTime() < deadline)
			Thread.sleep(20)
		}
	}
}

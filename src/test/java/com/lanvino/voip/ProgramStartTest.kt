/*
 * Checks the start-up chain under Robolectric. The application finishes its initialization, the
 * service it asked to start publishes a SIP phone, and a SIP account for a known user reaches
 * Registered. The registrar's SIP users are cleared after each test so they do not carry over.
 */
package com.lanvino.voip

import android.app.Service
import android.os.Looper

import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.ControllersService
import com.rendator.sdk.standin.Registrar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProgramStartTest {

	@After
	fun tearDown() = Registrar.SIP.clear()

	@Test
	fun applicationStartsTheServiceWhichPublishesTheSipStackAndRegistersAccounts() {
		val app = RuntimeEnvironment.getApplication()
		// The smart cast is needed to call isBriaAppInitComplete, and the check fails if a
		// different application class was built.
		assertTrue(app is BriaApplication && app.isBriaAppInitComplete())

		// the host starts the service that the application asked for
		val request = shadowOf(app).nextStartedService
		@Suppress("UNCHECKED_CAST")
		Robolectric.buildService(Class.forName(request.component!!.className) as Class<Service>, request).create()
		assertNotNull(ControllersService.get())
		// blockingFirst waits until the observable emits a stack manager.
		val sipPhone = SipStackManagerInstanceObservable.getObservable().blockingFirst().sipPhone
		assertNotNull(sipPhone)

		// Added before the account so that registration can find the user.
		Registrar.SIP.addUser("sip.test", "bob", "secret")
		val registered = (BriaGraph.accounts as Accounts).addAccount(EAccountType.Sip,
				mapOf(EAccountSetting.UserName to "bob", EAccountSetting.Domain to "sip.test", EAccountSetting.Password to "secret"))
		val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
		// Advances the main looper 50 ms at a time for up to 5 s; a timeout shows up as a failed
		// state assertion below.
		while (registered.state != ERegistrationState.Registered && System.nanoTime() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
		}
		assertEquals(ERegistrationState.Registered, registered.state)
	}
}

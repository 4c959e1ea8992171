/*
 * A JUnit rule that builds the program's controllers service before each test and tears down what
 * the test set up afterwards. signIn adds a user to the registrar, adds a matching XMPP account
 * and waits until that account is registered. roster exposes the SDK side of such an account.
 * await polls a condition while running the main looper, which is how asynchronous state reaches
 * the test.
 */
package com.lanvino.common.xmpp

import android.os.Looper
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import com.rendator.sdk.XmppRoster
import com.rendator.sdk.XmppServer
import com.rendator.sdk.standin.Registrar
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.TimeUnit

/** The program's service with XMPP accounts of the stand-in server "xmpp.test"; accounts and server are gone after the test. */
class XmppAccounts : ExternalResource() {
	private lateinit var service: ServiceController<ControllersService>
	private val added = ArrayList<Account>()

	override fun before() {
		// Builds the service from the start intent the application has already queued.
		service = Robolectric.buildService(ControllersService::class.java,
				shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create()
	}

	override fun after() {
		// Only accounts added through signIn are removed.
		added.forEach { (BriaGraph.accounts as Accounts).removeAccount(it) }
		service.destroy()
		Registrar.XMPP.clear()
		XmppServer.reset()
	}

	fun signIn(user: String): Account {
		Registrar.XMPP.addUser("xmpp.test", user, "pw")
		val account = (BriaGraph.accounts as Accounts).addAccount(EAccountType.Xmpp,
				mapOf(EAccountSetting.UserName to user, EAccountSetting.Domain to "xmpp.test", EAccountSetting.Password to "pw"))
		added.add(account)
		// Registration proceeds through the main looper, so it is polled rather than checked once.
		await { account.state == ERegistrationState.Registered }
		return account
	}

	/** The account's roster on the SDK, to act as the other side. */
	fun roster(account: Account): XmppRoster = XmppRoster.get(account.sdkXmppAccount!!)

	fun <T> await(what: () -> T?): T {
		val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
		while (System.nanoTime() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			// A null or false result keeps polling, and any other value is returned; a Boolean
			// check returns true, while a lookup returns what it found.
			what()?.takeIf { it != false }?.let { return it }
			Thread.sleep(20)
		}
		// Reached after ten seconds of polling about every 20 ms without success.
		throw AssertionError("timed out")
	}
}

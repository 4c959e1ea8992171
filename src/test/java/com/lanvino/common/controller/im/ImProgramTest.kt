package com.lanvino.common.controller.im

import android.app.Service
import android.os.Bundle
import android.os.Looper

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.ScreenCoordinator
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.misc.EScreenList
import com.rendator.sdk.XmppServer
import com.rendator.sdk.standin.Registrar

import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

import java.util.concurrent.TimeUnit

/** The program started as the app starts its service, with XMPP accounts on the stand-in service; they go at the end. */
abstract class ImProgramTest {

	private val service: ServiceController<*> = startService()
	private val added = ArrayList<Account>()

	@After
	fun stopProgram() {
		added.forEach { (BriaGraph.accounts as Accounts).removeAccount(it) }
		service.destroy()
		Registrar.XMPP.clear()
		XmppServer.reset()
	}

	private fun startService(): ServiceController<*> {
		val request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
		@Suppress("UNCHECKED_CAST")
		return Robolectric.buildService(Class.forName(request.component!!.className) as Class<Service>, request).create()
	}

	/** The first value of [what] that is neither null nor false within 10 s, the main looper running meanwhile. */
	protected fun <T> await(what: () -> T?): T {
		val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
		while (System.nanoTime() < deadline) {
			what()?.takeIf { it != false }?.let { return it }
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
		}
		throw AssertionError("timed out")
	}

	/** Adds an XMPP account of the program, [settings] besides its user and password. */
	protected fun addAccount(user: String, domain: String = "xmpp.test", settings: Map<EAccountSetting, Any> = emptyMap()): Account {
		Registrar.XMPP.addUser(domain, user, "pw")
		return (BriaGraph.accounts as Accounts).addAccount(EAccountType.Xmpp, settings + mapOf(EAccountSetting.UserName to user,
				EAccountSetting.Domain to domain, EAccountSetting.Password to "pw")).also { added.add(it) }
	}

	/** An XMPP account of the program, signed in with its room service up. */
	protected fun signIn(user: String, domain: String = "xmpp.test", settings: Map<EAccountSetting, Any> = emptyMap()): Account =
			addAccount(user, domain, settings).also { await<Boolean> { BriaGraph.chatApi.chatRoomApi.isServiceAvailable("$user@$domain") } }

	/** The launcher with the conversation that the contacts list's IM action opens for [imKey], [extras] handed over. */
	protected fun openConversation(imKey: String, extras: Bundle = Bundle()): MainActivity {
		val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		val coordinator = AbstractActivity::class.java.getDeclaredField("mCoordinator").apply { isAccessible = true }.get(activity) as ScreenCoordinator
		coordinator.flow(extras.apply { putString("IM_KEY", imKey) }).goTo(EScreenList.CONVERSATION)
		shadowOf(Looper.getMainLooper()).idle()
		return activity
	}
}

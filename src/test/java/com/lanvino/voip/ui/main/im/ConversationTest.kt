package com.lanvino.voip.ui.main.im

import android.app.Service
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.screens.ScreenCoordinator
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.misc.EScreenList
import com.rendator.sdk.XmppApiChat
import com.rendator.sdk.XmppChat
import com.rendator.sdk.XmppRoster
import com.rendator.sdk.XmppServer
import com.rendator.sdk.handler.XmppChatHandler
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents.*
import com.rendator.sdk.pb.Xmpproster.RosterItem
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents
import com.rendator.sdk.standin.Registrar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** One-to-one chat between an account of the running program and a second account acting on the SDK directly. */
@RunWith(RobolectricTestRunner::class)
class ConversationTest {

	private val service: ServiceController<*> = startService()
	private val added = ArrayList<Account>()
	private val events = LinkedBlockingQueue<Any>()

	@After
	fun tearDown() {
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

	private fun <T> await(what: () -> T?): T {
		val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
		while (System.nanoTime() < deadline) {
			what()?.takeIf { it != false }?.let { return it }
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
		}
		throw AssertionError("timed out")
	}

	private fun signIn(user: String): Account {
		Registrar.XMPP.addUser("xmpp.test", user, "pw")
		val account = (BriaGraph.accounts as Accounts).addAccount(EAccountType.Xmpp,
				mapOf(EAccountSetting.UserName to user, EAccountSetting.Domain to "xmpp.test", EAccountSetting.Password to "pw"))
		added.add(account)
		await { BriaGraph.chatApi.chatRoomApi.isServiceAvailable("$user@xmpp.test") }
		return account
	}

	private inline fun <reified T> next(): T {
		while (true) {
			val evt = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no " + T::class.java.simpleName)
			if (evt is T) return evt
		}
	}

	/** The launcher with the conversation that the contacts list's IM action opens for [imKey]. */
	private fun openConversation(imKey: String): MainActivity {
		val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		val coordinator = AbstractActivity::class.java.getDeclaredField("mCoordinator").apply { isAccessible = true }.get(activity) as ScreenCoordinator
		coordinator.flow(Bundle().apply { putString("IM_KEY", imKey) }).goTo(EScreenList.CONVERSATION)
		shadowOf(Looper.getMainLooper()).idle()
		return activity
	}

	@Test
	fun aMessageAndItsReplyAreStoredAndShownWithTheOthersTyping() {
		signIn("erin")
		val frank = XmppApiChat.get(signIn("frank").sdkXmppAccount!!)
		frank.setHandler(object : XmppChatHandler {
			override fun onNewChat(chat: XmppChat, evt: NewChatEvent) {}
			override fun onNewMessage(chat: XmppChat, evt: NewMessageEvent) { events.add(evt) }
			override fun onSendMessageSuccess(chat: XmppChat, evt: SendMessageSuccessEvent) {}
			override fun onSendMessageFailure(chat: XmppChat, evt: SendMessageFailureEvent) {}
			override fun onIsComposingMessage(chat: XmppChat, evt: IsComposingMessageEvent) { events.add(evt) }
		})
		val activity = openConversation("frank@xmpp.test")

		activity.findViewById<EditText>(R.id.conv_input).setText("hi frank")
		// typing tells the other side
		while (!next<IsComposingMessageEvent>().isComposing) continue
		activity.findViewById<View>(R.id.conv_send).performClick()
		assertEquals("hi frank", next<NewMessageEvent>().plain)

		val toErin = frank.createChat("erin@xmpp.test")
		toErin.setIsComposingMessage(true)
		val typing = activity.findViewById<TextView>(R.id.conv_is_composing)
		await { typing.visibility == View.VISIBLE }
		toErin.sendMessage("hi erin", "")
		val list = activity.findViewById<ListView>(R.id.conv_messages)
		await { list.adapter.count == 2 }
		assertEquals(listOf("Me: hi frank", "frank@xmpp.test: hi erin"), (0 until 2).map { list.adapter.getItem(it) })
		val chat = BriaGraph.imData.chatRepo.getAllChats().single { it.accountId == "erin@xmpp.test" }
		assertEquals(listOf(2, 10), await { BriaGraph.imData.chatRepo.getAllMessagesForChat(chat.id).blockingGet().map { it.status }.takeIf { it == listOf(2, 10) } })
	}

	@Test
	fun theAttachActionOpensThePickerOfTheSharedStorageWithoutHiddenEntries() {
		val root = Environment.getExternalStorageDirectory().apply { mkdirs() }
		File(root, "docs").mkdirs()
		File(root, "docs/plan.pdf").writeText("plan")
		File(root, "notes.txt").writeText("notes")
		File(root, ".hidden").writeText("hidden")
		signIn("ivan")
		val activity = openConversation("judy@xmpp.test")

		activity.findViewById<View>(R.id.conv_attach).performClick()
		val list = await { activity.findViewById<ListView>(R.id.file_picker_list) }
		fun names() = (0 until list.adapter.count).map { list.adapter.getItem(it) }
		assertEquals(listOf("docs", "notes.txt"), await { names().takeIf { it.isNotEmpty() } })
		list.performItemClick(null, 0, 0)
		assertEquals(listOf("plan.pdf"), await { names().takeIf { it != listOf("docs", "notes.txt") && it.isNotEmpty() } })
	}

	@Test
	fun aRosterSubscriptionRequestReachesTheAggregatorsObservers() {
		val requests = LinkedBlockingQueue<Pair<String, String>>()
		val observer = object : XmppRosterEventAggregator.IObserver {
			override fun onXmppRosterUpdateEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterUpdateEvent) {}
			override fun onXmppRosterSubscriptionRequestEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterSubscriptionRequestEvent) {
				requests.add(accountIdentifier to evt.address)
			}
			override fun onXmppRosterPresenceEvent(accountIdentifier: String, sdk: XmppSdk, evt: XmppRosterEvents.XmppRosterPresenceEvent) {}
			override fun onRosterState(accountIdentifier: String, sdk: XmppSdk, rosterItems: List<RosterItem>) {}
		}
		BriaGraph.xmppRosterEventAggregator.getObservable().attachWeakObserver(observer)
		val gina = signIn("gina")
		XmppRoster.get(signIn("hank").sdkXmppAccount!!).addRosterItem("gina@xmpp.test", "Gina")

		assertEquals(gina.identifier to "hank@xmpp.test", requests.poll(10, TimeUnit.SECONDS))
	}
}

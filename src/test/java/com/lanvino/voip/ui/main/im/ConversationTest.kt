/*
 * Drives the conversation screen of the running program against XMPP accounts signed in through
 * the shared test base, with one side sometimes acting on the SDK directly. Events from the SDK
 * side go into a blocking queue that next drains by type. Screen state and stored messages are
 * polled through await until they match. The tests cover typing notices and a text exchange, the
 * picker's listing of shared storage, sending handed-over and picked files, and roster
 * subscription requests reaching the aggregator's observers.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.lanvino.common.controller.im.ImProgramTest
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppSdk
import com.lanvino.voip.R
import com.rendator.sdk.XmppApiChat
import com.rendator.sdk.XmppChat
import com.rendator.sdk.XmppRoster
import com.rendator.sdk.handler.XmppChatHandler
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents.*
import com.rendator.sdk.pb.Xmpproster.RosterItem
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** One-to-one chat between an account of the running program and a second account acting on the SDK directly. */
@RunWith(RobolectricTestRunner::class)
class ConversationTest : ImProgramTest() {

	/**
	 * Filled by SDK handler callbacks and read by the test thread through next.
	 */
	private val events = LinkedBlockingQueue<Any>()

	private inline fun <reified T> next(): T {
		while (true) {
			// Each poll waits up to ten seconds. An event of another type is thrown away and the
			// wait starts over, so a later call can't see it. The call fails, naming the wanted
			// type, only after ten seconds pass with no event at all.
			val evt = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no " + T::class.java.simpleName)
			if (evt is T) return evt
		}
	}

	@Test
	fun aMessageAndItsReplyAreStoredAndShownWithTheOthersTypingAndTheReplyIsRead() {
		signIn("erin")
		// Frank's side uses the SDK chat API directly. Its handler queues only new messages and
		// composing notices.
		val frank = XmppApiChat.get(signIn("frank").sdkXmppAccount!!)
		frank.setHandler(object : XmppChatHandler {
			override fun onNewChat(chat: XmppChat, evt: NewChatEvent) {}
			override fun onNewMessage(chat: XmppChat, evt: NewMessageEvent) { events.add(evt) }
			override fun onNewFile(chat: XmppChat, evt: NewFileEvent) {}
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

		// The composing flag from frank's side should show erin's typing indicator before the
		// reply is sent.
		val toErin = frank.createChat("erin@xmpp.test")
		toErin.setIsComposingMessage(true)
		val typing = activity.findViewById<TextView>(R.id.conv_is_composing)
		await { typing.visibility == View.VISIBLE }
		toErin.sendMessage("hi erin", "")
		val list = activity.findViewById<ListView>(R.id.conv_messages)
		await { list.adapter.count == 2 }
		// Erin's own line is prefixed with Me, and the reply with the sender's address, in arrival
		// order.
		assertEquals(listOf("Me: hi frank", "frank@xmpp.test: hi erin"), (0 until 2).map { list.adapter.getItem(it) })
		// Frank's account writes to the same repository, so chats are filtered to erin's account.
		// single fails if there is none or more than one.
		val chat = BriaGraph.imData.chatRepo.getAllChats().single { it.accountId == "erin@xmpp.test" }
		// takeIf gives null until the statuses are exactly 2 then 10, for erin's message and
		// frank's reply in that order.
		assertEquals(listOf(2, 10), await { BriaGraph.imData.chatRepo.getAllMessagesForChat(chat.id).blockingGet().map { it.status }.takeIf { it == listOf(2, 10) } })
		// the reply came while the conversation is on screen: it is read
		assertEquals(0, await { BriaGraph.imData.getNumberOfUnreadMessagesForConversation(chat.id).takeIf { it == 0 } })
	}

	@Test
	fun theAttachActionOpensThePickerOfTheSharedStorageWithoutHiddenEntries() {
		// The files go under the external storage directory, whose root the picker is expected to
		// list.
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
		// The dot-named file must be absent. Only a non-empty listing is accepted, so an adapter
		// that is still empty doesn't fail the check.
		assertEquals(listOf("docs", "notes.txt"), await { names().takeIf { it.isNotEmpty() } })
		list.performItemClick(null, 0, 0)
		// Waits until the listing differs from the root's and is non-empty, then expects the only
		// file in docs.
		assertEquals(listOf("plan.pdf"), await { names().takeIf { it != listOf("docs", "notes.txt") && it.isNotEmpty() } })
	}

	@Test
	fun filesHandedOverAndPickedReachTheOtherAccountWithTheirBytesAndAnUnreadableOneFailsAlone() {
		val root = Environment.getExternalStorageDirectory().apply { mkdirs() }
		File(root, "plan.pdf").writeBytes(byteArrayOf(1, 2, 3))
		File(root, "notes.txt").writeText("notes")
		signIn("kate")
		signIn("liam")
		// gone.txt is never written, so this handed-over path has no file behind it.
		val handedOver = arrayOf(File(root, "plan.pdf").path, File(root, "gone.txt").path)
		val activity = openConversation("liam@xmpp.test", Bundle().apply { putStringArray("FILES_TO_SEND", handedOver) })

		activity.findViewById<View>(R.id.conv_attach).performClick()
		val picker = await { activity.findViewById<ListView>(R.id.file_picker_list)?.takeIf { it.adapter.count > 0 } }
		picker.performItemClick(null, (0 until picker.adapter.count).first { picker.adapter.getItem(it) == "notes.txt" }, 0)

		fun messagesOf(account: String) = BriaGraph.imData.chatRepo.getAllChats().filter { it.accountId == account }
				.flatMap { BriaGraph.imData.chatRepo.getAllMessagesForChat(it.id).blockingGet() }
		// Liam gets exactly two files, because the missing one never arrives.
		val received = await { messagesOf("liam@xmpp.test").takeIf { it.size == 2 } }
		// Each received file is read back by its message's external id and name and compared byte
		// for byte with what was written.
		assertEquals(mapOf("plan.pdf" to listOf<Byte>(1, 2, 3), "notes.txt" to "notes".toByteArray().toList()),
				received.associate { it.text!! to BriaGraph.xmppChats.receivedFile(it.externalId, it.text!!).readBytes().toList() })
		assertEquals(listOf(259, 259), received.map { it.status })
		// Kate keeps a message for all three paths. The wait ends once there are three and none
		// still has status 256. The missing file must end with a status unlike the two delivered
		// ones.
		assertEquals(mapOf("plan.pdf" to 258, "gone.txt" to 260, "notes.txt" to 258),
				await { messagesOf("kate@xmpp.test").associate { it.text to it.status }.takeIf { 256 !in it.values && it.size == 3 } })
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
		// Hank adding gina to his roster should raise a subscription request on gina's account,
		// carrying hank's address.
		XmppRoster.get(signIn("hank").sdkXmppAccount!!).addRosterItem("gina@xmpp.test", "Gina")

		// poll gives null after ten seconds without a request, and the comparison then fails.
		assertEquals(gina.identifier to "hank@xmpp.test", requests.poll(10, TimeUnit.SECONDS))
	}
}

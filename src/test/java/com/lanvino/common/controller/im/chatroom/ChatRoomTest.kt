/*
 * Drives rooms between an account signed in through the running program and a second account whose
 * room events actDirectly takes over, so that the test plays the other side through the SDK. Those
 * events go into one queue, and next() drains it up to the wanted event type, throwing away
 * everything before it. The room() and messages() helpers poll the program's repository through
 * await until the expected state shows up. The tests cover a room made here and its invitation, an
 * invitation accepted here with the joined-rooms private storage, a server-side lastViewed value,
 * and the join link of a public room.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.ImProgramTest
import com.lanvino.common.controller.im.chatroom.joinedroom.JoinedRoomSyncApi
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppApiChat
import com.rendator.sdk.XmppApiMultiUserChat
import com.rendator.sdk.XmppChat
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.handler.XmppChatHandler
import com.rendator.sdk.handler.XmppMultiUserChatHandler
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents.IsComposingMessageEvent
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents.NewChatEvent
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents.NewFileEvent
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents.NewMessageEvent
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents.SendMessageFailureEvent
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents.SendMessageSuccessEvent
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Rooms between an account of the running program and a second account acting on the SDK directly. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomTest : ImProgramTest() {

	private val chatRoomApi = BriaGraph.chatApi.chatRoomApi
	private val chatRepo = BriaGraph.imData.chatRepo
	/**
	 * Filled from SDK callbacks and read by next(), which blocks on it.
	 */
	private val events = LinkedBlockingQueue<Pair<XmppMultiUserChat, Any>>()

	/** Takes [account]'s room events away from the program, to act as the other side. */
	private fun actDirectly(account: Account): XmppApiMultiUserChat = XmppApiMultiUserChat.get(account.sdkXmppAccount!!).also {
		// Replaces the program's handler for this account, so only these four event kinds reach
		// the queue.
		it.setHandler(object : XmppMultiUserChatHandler {
			override fun onMultiUserChatReady(chat: XmppMultiUserChat, evt: MultiUserChatReadyEvent) { events.add(chat to evt) }
			override fun onMultiUserChatInvitationReceived(chat: XmppMultiUserChat, evt: MultiUserChatInvitationReceivedEvent) { events.add(chat to evt) }
			override fun onMultiUserChatNewMessage(chat: XmppMultiUserChat, evt: MultiUserChatNewMessageEvent) { events.add(chat to evt) }
			override fun onParticipantRemoved(chat: XmppMultiUserChat, evt: ParticipantRemovedEvent) { events.add(chat to evt) }
		})
	}

	/**
	 * Reified so the is-check works at run time. Events of other types are dropped for good, and
	 * the 10 s wait restarts with each event taken.
	 */
	private inline fun <reified T> next(): Pair<XmppMultiUserChat, T> {
		while (true) {
			val (chat, evt) = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no " + T::class.java.simpleName)
			if (evt is T) return chat to evt
		}
	}

	/** [owner], signed in and acting directly, makes a room and makes [guest], signed in too, its member; returns the owner's chat, the guest's account and the room's address. */
	private fun invited(owner: String, guest: String): Triple<XmppMultiUserChat, Account, String> {
		// The owner acts directly, so its ready event lands in the queue, while the guest stays
		// with the program.
		val ownerApi = actDirectly(signIn(owner))
		val guestAccount = signIn(guest)
		val ownerChat = ownerApi.createChat("")
		ownerChat.join(false, true, owner, "", "since:0", ArrayList())
		// The room's address is known only from the ready event.
		val roomJid = next<MultiUserChatReadyEvent>().second.roomJid
		ownerChat.changeJidAffiliation("$guest@xmpp.test", 3, "")
		return Triple(ownerChat, guestAccount, roomJid)
	}

	/**
	 * Polls until some stored room belongs to the account; await treats null as not yet.
	 */
	private fun room(accountId: String) = await { chatRepo.getAllChatRooms().blockingGet().find { it.accountId == accountId } }

	/**
	 * Leaves out status 20 and waits for at least count messages; the list may hold more.
	 */
	private fun messages(room: ChatRoom, count: Int): List<Message> =
			await { chatRepo.getAllMessagesForChat(room.id).blockingGet().filter { it.status != 20 }.takeIf { it.size >= count } }

	private fun xmpp(address: String, accountId: String) = Participant(address, Participant.EParticipantType.XMPP, accountId)

	@Test
	fun aRoomMadeHereInvitesTheOtherWhoseAcceptAndMessagesReachItAndWhoseLeavingDropsItFromTheMembers() {
		signIn("alice")
		actDirectly(signIn("bob"))
		val now = System.currentTimeMillis()
		// The room starts with an invalid address. The tests read the real one from the stored
		// room afterwards.
		chatRoomApi.createRoom(ChatRoom(chatKey = InvalidJid(), name = "Team", accountId = "alice@xmpp.test",
				owners = ParticipantsSet(listOf(xmpp("alice@xmpp.test", "alice@xmpp.test"))),
				invited = ParticipantsSet(listOf(xmpp("bob@xmpp.test", "alice@xmpp.test"))), creationTime = now, joinTime = now, modTime = now))

		val (bobChat, invitation) = next<MultiUserChatInvitationReceivedEvent>()
		// The invitation names alice, the inviter.
		assertEquals("alice@xmpp.test", invitation.jid)
		bobChat.accept("bob", "since:0", ArrayList())
		val room = room("alice@xmpp.test")
		assertEquals("Team", room.name)
		// Waits for the room to be active before sending to it.
		await { chatRoomApi.isChatRoomActive(room.chatKey) }

		chatRoomApi.sendMessage(room, "hello bob")
		assertEquals("hello bob", next<MultiUserChatNewMessageEvent>().second.plain)
		bobChat.sendMessage("hello alice", "")
		// the own message is stored once, as sent; the other's as received
		assertEquals(listOf("hello bob" to 2, "hello alice" to 10), messages(room, 2).map { it.text to it.status })
		// The membership update arrives after the messages, so it is awaited separately.
		await { chatRepo.getChatRoom(room.id)!!.members.containsRemoteAddress("bob@xmpp.test") }

		bobChat.changeJidAffiliation("bob@xmpp.test", 0, "")
		bobChat.leave("bye")
		await { !chatRepo.getChatRoom(room.id)!!.members.containsRemoteAddress("bob@xmpp.test") }
	}

	@Test
	fun anInvitationFromTheOtherIsAcceptedKeptInTheJoinedRoomsAndLeavingTellsTheOther() {
		val (carolChat, dave, roomJid) = invited("carol", "dave")

		val room = room("dave@xmpp.test")
		// The stored room's bare address matches the one the owner's ready event reported.
		assertEquals(roomJid, room.chatKey.userAtDomain)
		assertTrue(room.owners.containsRemoteAddress("carol@xmpp.test"))
		val storage = XmppApiMultiUserChat.get(dave.sdkXmppAccount!!)
		// Joining writes the room address into dave's private storage under the joined-rooms
		// namespace.
		await { storage.getPrivateStorageData(JoinedRoomSyncApi.NAMESPACE).contains(roomJid) }

		carolChat.sendMessage("hello @dave", "")
		val received = messages(room, 1).single()
		assertEquals("hello @dave" to 10, received.text to received.status)
		// The "@dave" in the text counts as a mention of the signed-in user.
		assertTrue(LoggedInUserMentionDetector.isLoggedInUserMentioned(received, room))
		chatRoomApi.sendMessage(room, "hi carol")
		// Carol's own "hello @dave" may come back first, so it is skipped once before the reply is
		// read.
		assertEquals("hi carol", next<MultiUserChatNewMessageEvent>().second.let { if (it.plain == "hello @dave") next<MultiUserChatNewMessageEvent>().second else it }.plain)

		chatRoomApi.leaveRoom(room)
		// Leaving here removes dave on the owner's side, then the stored room and its entry in
		// private storage.
		assertEquals("dave@xmpp.test", next<ParticipantRemovedEvent>().second.jid)
		await { chatRepo.getChatRoom(room.id) == null }
		await { !storage.getPrivateStorageData(JoinedRoomSyncApi.NAMESPACE).contains(roomJid) }
	}

	@Test
	fun anotherAccountsJoinedRoomsKeepTheRoomAndALaterLastViewedFromTheServerIsStored() {
		val frank = invited("erin", "frank").second
		val room = room("frank@xmpp.test")
		await { chatRoomApi.isChatRoomActive(room.chatKey) }
		val storage = XmppApiMultiUserChat.get(frank.sdkXmppAccount!!)
		// Returns the stored string once it names the room, so that it can be edited.
		val stored = await { storage.getPrivateStorageData(JoinedRoomSyncApi.NAMESPACE).takeIf { it.contains(room.chatKey.userAtDomain) } }
		// In seconds and 60 s ahead, so it is later than any value the program wrote.
		val lastViewed = System.currentTimeMillis() / 1000 + 60
		// Rewrites every lastViewed element, including an empty one, to the new value.
		storage.setPrivateStorageData(JoinedRoomSyncApi.NAMESPACE, stored.replace(Regex("<lastViewed>\\d*</lastViewed>"), "<lastViewed>$lastViewed</lastViewed>"))

		// erin's joined rooms, which lack frank's room, are applied before frank's
		chatRoomApi.updateJoinedRooms()
		// The repository keeps the value in milliseconds, hence the times 1000.
		await { chatRepo.getChatRoom(room.id)?.lastViewedMessage == lastViewed * 1000 }
	}

	@Test
	fun aPublicRoomInvitesByALinkInAOneToOneMessage() {
		signIn("olga")
		val links = LinkedBlockingQueue<String>()
		// Pete's one-to-one handler only records the plain text of each new message.
		XmppApiChat.get(signIn("pete").sdkXmppAccount!!).setHandler(object : XmppChatHandler {
			override fun onNewChat(chat: XmppChat, evt: NewChatEvent) {}
			override fun onNewMessage(chat: XmppChat, evt: NewMessageEvent) { links.add(evt.plain) }
			override fun onNewFile(chat: XmppChat, evt: NewFileEvent) {}
			override fun onSendMessageSuccess(chat: XmppChat, evt: SendMessageSuccessEvent) {}
			override fun onSendMessageFailure(chat: XmppChat, evt: SendMessageFailureEvent) {}
			override fun onIsComposingMessage(chat: XmppChat, evt: IsComposingMessageEvent) {}
		})
		val now = System.currentTimeMillis()
		chatRoomApi.createRoom(ChatRoom(chatKey = InvalidJid(), name = "Open", accountId = "olga@xmpp.test", publicRoom = true,
				owners = ParticipantsSet(listOf(xmpp("olga@xmpp.test", "olga@xmpp.test"))),
				invited = ParticipantsSet(listOf(xmpp("pete@xmpp.test", "olga@xmpp.test"))), creationTime = now, joinTime = now, modTime = now))

		// Null after 10 s without a message, which fails the assertion below.
		val link = links.poll(10, TimeUnit.SECONDS)
		// The expected link has the form xmpp:, then the stored room's bare address, then ?join.
		assertEquals("xmpp:" + chatRepo.getChatRoom(room("olga@xmpp.test").id)!!.chatKey.userAtDomain + "?join", link)
	}
}

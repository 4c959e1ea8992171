/*
 * Checks ImData's one-to-one message store and its chat room repository, each test on an ImData
 * built over the Robolectric application. The send helper finds or makes the XMPP conversation for
 * a buddy key and stores an outgoing message in it. The received helper only builds an incoming
 * message, which the tests pass to an addMessage overload that takes the buddy key and resolves
 * the conversation itself. The tests then read back message order, unread counts, read marking,
 * room lookup by address and the repository's change stream.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImDataTest {

	private val imData = ImData(RuntimeEnvironment.getApplication())

	/**
	 * Status 10, the status of every incoming message in these tests. No conversation id is set,
	 * so the message only lands in a conversation through the buddy-key overloads of addMessage
	 * and addMessages. The external id is the handle later given to getMessageByExternalId.
	 */
	private fun received(text: String, time: Long, externalId: String) = InstantMessageData.InstantMessageDataBuilder()
		.setMessage(text).setStatus(10).setTime(time).setModTime(time).setExternalId(externalId).createInstantMessageData()

	/** A sent message to [to], its conversation added when there is none. */
	private fun send(to: String, text: String) {
		// The same type, account and address give the same key, so the tests that rebuild it for
		// bob find the conversation made here.
		val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "me@host", to)
		val now = System.currentTimeMillis()
		// Sending twice to one address reuses the conversation: only a failed lookup builds one. A
		// new one has the key as both remote key and participants, and it is stored before its id
		// is read.
		val conversation = imData.getConversationByRemoteKeyAndType(key, ChatType.XMPP.typeId) ?: ImConversationData.ImConversationDataBuilder()
			.setAccountId("me@host").setRemoteKey(key).setParticipants(key).setType(ChatType.XMPP.typeId).setModTime(now)
			.createImConversationData().also { imData.addConversation(it) }
		// Status 2, with the text doubling as the external id.
		imData.addMessage(InstantMessageData.InstantMessageDataBuilder().setMessage(text).setStatus(2).setTime(now).setModTime(now)
			.setExternalId(text).createInstantMessageData().apply { conversationId = conversation.id })
	}

	@Test
	fun aSentMessageAndItsReplyAreStoredInTheirConversationAndTheLatestListsItFirst() {
		send("bob@host", "hi bob")
		send("carol@host", "hi carol")
		val bobKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "me@host", "bob@host")
		// Half of Long.MAX_VALUE lies far past the current clock, so the reply is newer than both
		// sends.
		imData.addMessage(received("hi me", Long.MAX_VALUE / 2, "r1"), bobKey)

		val bob = imData.getConversationByRemoteKeyAndType(bobKey, ChatType.XMPP.typeId)!!
		// Newest first: offset 0 starts with the reply, and offset 1 skips it.
		assertEquals(listOf("hi me", "hi bob"), imData.getNMessageWithOffsetForConversation(bob.id!!, 0, 10).map { it!!.message })
		assertEquals(listOf("hi bob"), imData.getNMessageWithOffsetForConversation(bob.id!!, 1, 10).map { it!!.message })
		// Bob's conversation now comes first although carol's was added later, because the reply
		// is its latest message.
		assertEquals(listOf("hi me", "hi carol"), imData.allImConversationsByModTime.map { imData.getLastMessageForConversation(it!!.id!!)!!.message })
		// The key-based add put the reply into bob's existing conversation rather than making a
		// second one.
		assertEquals(bob.id, imData.getMessageByExternalId("r1")!!.conversationId)
	}

	@Test
	fun onlyReceivedMessagesCountAsUnreadUntilMarkedRead() {
		send("bob@host", "hi bob")
		val bobKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "me@host", "bob@host")
		imData.addMessages(listOf(received("one", 1, "r1"), received("two", 2, "r2")), bobKey)
		val bob = imData.getConversationByRemoteKeyAndType(bobKey, ChatType.XMPP.typeId)!!
		// The sent "hi bob" is not counted, so there are two unread messages, both IMs and no SMS.
		assertEquals(2, imData.numberOfUnreadMessages)
		assertEquals(2, imData.numberOfUnreadIMs)
		assertEquals(0, imData.numberOfUnreadSMSs)

		// Marks a single message by list; the conversation-wide variant is used further down.
		imData.markMessagesRead(listOf(imData.getMessageByExternalId("r1")))
		assertEquals(listOf("two"), imData.getUnreadMessagesForConversation(bob.id!!).map { it.message })
		assertEquals(true, imData.getMessageByExternalId("r1")!!.isRead)

		// Marking the whole conversation clears the message that is still unread.
		imData.markMessagesRead(bob)
		assertEquals(0, imData.numberOfUnreadMessages)
		assertEquals(0, imData.numberOfChatsWithUnreadMessages)
	}

	@Test
	fun roomMessagesAreFoundByRoomAddressAndCountedUnreadAcrossRooms() {
		val repo = imData.chatRepo
		// Counts every emission from before the room is added up to the end of the test.
		val changes = repo.dataChangedObservable.test()
		val roomId = repo.addChatRoom(ChatRoom(chatKey = Jid.fromString("team@conference.host"), accountId = "me@host")).blockingGet()
		// Found despite the capital letter and the resource, so the lookup ignores both here.
		assertEquals(roomId, repo.getChatRoomByJid(Jid.fromString("Team@conference.host/me"))!!.id)
		assertNull(repo.getChatRoomByJid(Jid.fromString("other@conference.host")))

		// Statuses 10, 2 and 20 at times 1 to 3; only the status-2 message is left out of the
		// unread list below.
		listOf(10 to 1L, 2 to 2L, 20 to 3L).forEach { (status, time) ->
			repo.addMessage(Message(chatId = roomId, chatType = ChatType.CHAT_ROOM, status = status, creationTime = time,
				modificationTime = time, text = "m$time", externalId = "x$time"))
		}
		assertEquals(listOf("m1", "m3"), repo.unreadMessagesAllChatRooms.blockingGet().map { it.text })
		// The last message is the one with the highest creation time.
		assertEquals("m3", repo.getLastMessageForChatRoom(roomId).blockingGet().text)

		repo.markRead(repo.getUnreadMessagesForChatRoom(roomId).blockingGet())
		assertEquals(MessageReadState.READ, repo.getMessageByExternalId("x1")!!.readState)
		assertEquals(0, repo.unreadMessagesAllChatRooms.blockingGet().size)
		assertEquals(4, changes.values().size)
	}
}

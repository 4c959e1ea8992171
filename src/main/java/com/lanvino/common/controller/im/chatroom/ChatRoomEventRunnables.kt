/*
 * Each runnable handles one multi-user-chat SDK event through the [ChatRoomApiImpl] reached by
 * handler.chatRoomApi. It reads the room key from the cache, the stored room from chatRepo and
 * pending sends from tempMessages. It then updates that state or emits on the API's observables.
 * Rooms still being made have an [InvalidJid] key and live only in the cache item's
 * notSavedchatRoom.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppMultiUserChat
import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents
import com.rendator.sdk.pb.nano.Xmpp.XmppDataForm
import com.rendator.sdk.pb.nano.Xmpp.XmppDataFormField

/** The room of [chat]: the stored one, else the one not saved yet. */
private fun ChatRoomApiImpl.roomOf(chat: XmppMultiUserChat): ChatRoom? {
	// A chat that is not cached has no room.
	val key = cache.getChatKeyByChat(chat) ?: return null
	// An [InvalidJid] key means the server has not made the room yet, so only the cache item's
	// room is used; a stored room is used before it.
	return (if (key is InvalidJid) null else chatRepo.getChatRoomByJid(key)) ?: cache.getChatRoomCacheItem(chat)?.notSavedchatRoom
}

/** Sets the name, description, persistence and access of the room being made, then sends the form. */
internal class MultiUserChatConfigurationRequestedRunnable(
		private val handler: ChatRoomApiHandler,
		private val chat: XmppMultiUserChat,
		private val evt: XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent
) : Runnable {
	override fun run() {
		val chatRoom = handler.chatRoomApi.roomOf(chat) ?: return
		val fields = LinkedHashMap<String, XmppDataFormField>()
		// Fields are keyed by name; the map keeps the server's order.
		evt.dataform.fields.forEach { fields[it.name] = it }
		handler.applyXmppData(fields, XmppDataFormConf.ROOM_NAME, chatRoom.name)
		handler.applyXmppData(fields, XmppDataFormConf.ROOM_DESCRIPTION, chatRoom.description)
		handler.applyXmppData(fields, XmppDataFormConf.PERSISTENT, null)
		// A public room gets PUBLIC "1" and MEMBERS_ONLY "0", a private one the reverse.
		handler.applyXmppData(fields, XmppDataFormConf.PUBLIC, if (chatRoom.publicRoom) "1" else "0")
		handler.applyXmppData(fields, XmppDataFormConf.MEMBERS_ONLY, if (chatRoom.publicRoom) "0" else "1")
		// All of the server's fields are sent back, changed or not.
		chat.setConfigurations(XmppDataForm().apply { this.fields = fields.values.toTypedArray() })
	}
}

/** Keeps the server's public rooms and queues those without details for a room-info request. */
internal class RoomListRetrievedRunnable(
		private val handler: ChatRoomApiHandler,
		private val account: XmppAccount,
		private val evt: XmppMultiUserChatEvents.RoomListRetrievedEvent
) : Runnable {
	override fun run() {
		val api = handler.chatRoomApi
		val rooms = evt.roomsList.map { LocalRoomInfo(Jid.fromString(it.jid), it.name) }
		// Only rooms not known yet are saved, so stored details are kept.
		rooms.filter { api.chatRepo.getRoomInfoByJid(it.jid) == null }.forEach { api.chatRepo.updateRoomInfo(it) }
		val waiting = api.waitingForInfo.getOrPut(account) { ArrayList() }
		// A room is queued for a room-info request when its stored info has no details and it is
		// not already in the account's queue.
		rooms.filter { api.chatRepo.getRoomInfoByJid(it.jid)?.hasInfo != true && !waiting.contains(it.jid) }.forEach { waiting.add(it.jid) }
		api.markPublicRoomsNotOnServerAsOffline()
		api.roomListChangedObserver.onNext(rooms.map { it.jid.userAtDomain })
	}
}

/** Stores the sent message under the server's id, and skips its echo once. */
internal class SendMessageSuccessRunnable(
		private val handler: ChatRoomApiHandler,
		private val evt: XmppMultiUserChatEvents.SendMessageSuccessEvent
) : Runnable {
	override fun run() {
		// An unknown handle is ignored; the message leaves the pending map either way.
		val message = handler.chatRoomApi.tempMessages.remove(evt.handle) ?: return
		message.externalId = evt.messageId
		// The message is stored only now, under the server's message id and status 2.
		message.status = 2
		handler.chatRoomApi.chatRepo.addMessage(message)
		// The id is kept so that the room's copy of this message is not stored a second time.
		handler.chatRoomApi.alreadySavedMessages.add(evt.messageId)
	}
}

internal class SendMessageFailureRunnable(
		private val handler: ChatRoomApiHandler,
		private val evt: XmppMultiUserChatEvents.SendMessageFailureEvent
) : Runnable {
	override fun run() {
		// A failed message is dropped from the pending map and only logged; its text is null when
		// the handle is unknown.
		val message = handler.chatRoomApi.tempMessages.remove(evt.handle)
		Log.e(ChatRoomApiImpl.TAG, "Room message not sent: " + message?.text)
	}
}

internal class MultiUserChatErrorRunnable(
		private val handler: ChatRoomApiHandler,
		private val chat: XmppMultiUserChat,
		private val msg: XmppMultiUserChatEvents.MultiUserChatErrorEvent
) : Runnable {
	override fun run() {
		// An error from a chat not in the cache is reported under an [InvalidJid].
		val key = handler.chatRoomApi.cache.getChatKeyByChat(chat) ?: InvalidJid()
		handler.chatRoomApi.errorEventObservable.onNext(ChatRoomErrorEvent(key, handler.chatRoomApi.getErrorDescFromType(msg.error)))
	}
}

private fun participantOf(chat: XmppMultiUserChat, jid: String, nickname: String): Participant {
	val account = chat.api.account
	// Without a JID, the nickname is joined to the account's domain: nickname "nick" and domain
	// "host" give "nick@host".
	val address = if (jid.isNotBlank()) Jid.fromString(jid).userAtDomain else "$nickname@" + account.settings.domain
	return Participant(address, Participant.EParticipantType.XMPP, getUserAtDomain(account))
}

/** Records an occupant under its affiliation for the participant writer. */
internal class ParticipantAddedRunnable(
		private val handler: ChatRoomApiHandler,
		private val msg: XmppMultiUserChatEvents.ParticipantAddedEvent,
		private val chat: XmppMultiUserChat
) : Runnable {
	override fun run() {
		val key = handler.chatRoomApi.cache.getChatKeyByChat(chat) ?: return
		// Occupants are grouped per room key, then per affiliation.
		handler.chatRoomApi.mapOfParticipantsPerRoom.getOrPut(key) { LinkedHashMap() }
				.getOrPut(msg.state.affiliation) { ParticipantsSet() }
				.add(participantOf(chat, msg.jid, msg.nickname))
		handler.chatRoomApi.participantChangedObservable.onNext(1)
	}
}

/** Drops an occupant that left; a private room asks for its member list again. */
internal class ParticipantRemovedRunnable(
		private val handler: ChatRoomApiHandler,
		private val msg: XmppMultiUserChatEvents.ParticipantRemovedEvent,
		private val chat: XmppMultiUserChat
) : Runnable {
	override fun run() {
		val key = handler.chatRoomApi.cache.getChatKeyByChat(chat) ?: return
		val participant = participantOf(chat, msg.jid, msg.nickname)
		// The participant is removed from each affiliation's set of the room.
		handler.chatRoomApi.mapOfParticipantsPerRoom[key]?.values?.forEach { it.remove(participant) }
		handler.chatRoomApi.participantChangedObservable.onNext(1)
		val chatRoom = handler.chatRoomApi.chatRepo.getChatRoomByJid(key)
		// Only a stored private room asks for its member list again.
		if (chatRoom != null && !chatRoom.publicRoom) {
			handler.chatRoomApi.requestMemberList(chat, key)
		}
	}
}

internal class MultiUserChatSubjectChangedRunnable(
		private val handler: ChatRoomApiHandler,
		private val msg: XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent,
		private val chat: XmppMultiUserChat
) : Runnable {
	override fun run() {
		val chatRoom = handler.chatRoomApi.roomOf(chat) ?: return
		// A subject of a single space is stored as an empty topic.
		chatRoom.topic = if (msg.subject == " ") "" else msg.subject
		// A room with id 0 is not in the repository yet, so it only keeps the topic in memory.
		if (chatRoom.id != 0L) {
			handler.chatRoomApi.chatRepo.updateChatRoom(chatRoom)
		}
	}
}

/** A ban, kick or removal takes the room offline. */
internal class ParticipantSelfUpdatedRunnable(
		private val handler: ChatRoomApiHandler,
		private val msg: XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent,
		private val chat: XmppMultiUserChat
) : Runnable {
	override fun run() {
		val key = handler.chatRoomApi.cache.getChatKeyByChat(chat) ?: return
		// Other self-updates leave the room as it is.
		if (msg.state.isBanned || msg.state.isKicked || msg.state.isRemoved) {
			handler.chatRoomApi.forceOffline(key)
		}
	}
}

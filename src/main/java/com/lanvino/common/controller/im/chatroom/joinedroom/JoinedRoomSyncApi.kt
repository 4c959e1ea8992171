/*
 * Keeps a local map of joined rooms that mirrors the account's private XML storage under
 * NAMESPACE. fetchAndUpdate replaces the map on the executor and hands the list to chatRoomApi, or
 * leaves it in pendingRoomSyncing while the account's room service is not yet known. Each write
 * changes the map, turns the whole map into XML under the same lock, then sends it on the caller's
 * thread. Reads take the lock and look rooms up by the room JID's userAtDomain.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiMultiUserChat

import java.io.StringWriter
import java.util.concurrent.ScheduledExecutorService
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * The account's joined rooms kept in its private XML storage on the server, so that every device of the user is in
 * the same rooms. Writes go straight to the server; reads use what was last fetched or written.
 */
class JoinedRoomSyncApi private constructor(
		private val xmppAccount: XmppAccount,
		private val executor: ScheduledExecutorService,
		private val chatRoomApi: ChatRoomApiImpl
) {
	/**
	 * Keyed by roomJid.userAtDomain and guarded by locking on itself; its insertion order is the
	 * order rooms are written to XML.
	 */
	private val rooms = LinkedHashMap<String, JoinedRoomData>()
	/**
	 * Checked only when a queued fetch starts; writes do not look at it.
	 */
	@Volatile
	private var destroyed = false

	companion object {
		private const val TAG = "JoinedRoomSyncApi"
		const val NAMESPACE = "storage:joinedrooms"

		fun newInstance(xmppAccount: XmppAccount, executor: ScheduledExecutorService, chatRoomApi: ChatRoomApiImpl) =
				JoinedRoomSyncApi(xmppAccount, executor, chatRoomApi)
	}

	fun destroy() {
		destroyed = true
	}

	/** Reads the stored rooms and applies them, or keeps them until the room service is known. */
	fun fetchAndUpdate() {
		executor.execute {
			if (destroyed) return@execute
			// The server round trip blocks the executor, and the parsed list replaces the whole
			// map, so rooms gone from the server go locally too.
			val list = PrivateStorageJoinedRoomsParser.parseXmlResponse(XmppApiMultiUserChat.get(xmppAccount).getPrivateStorageData(NAMESPACE))
			synchronized(rooms) {
				rooms.clear()
				list.forEach { rooms[it.roomJid.userAtDomain] = it }
			}
			Log.d(TAG, "fetched ${list.size} rooms of " + getUserAtDomain(xmppAccount))
			// With a room service for this account the list is applied now; otherwise it waits in
			// pendingRoomSyncing under xmppAccount.
			if (chatRoomApi.serviceForAccount.containsKey(getUserAtDomain(xmppAccount))) {
				chatRoomApi.applyServerData(list, xmppAccount)
			} else {
				chatRoomApi.pendingRoomSyncing[xmppAccount] = list
			}
		}
	}

	fun addJoinedRoom(room: JoinedRoomData) = addJoinedRooms(listOf(room))

	fun addJoinedRooms(list: List<JoinedRoomData>) = write { list.forEach { rooms[it.roomJid.userAtDomain] = it } }

	fun removeJoinedRoom(room: JoinedRoomData) = write { rooms.remove(room.roomJid.userAtDomain) }

	fun updateField(change: Pair<Jid, Pair<JoinRoomStorageField, String>>) = write {
		// An unknown room changes nothing, yet write still sends the whole map to the server.
		val room = rooms[change.first.userAtDomain] ?: return@write
		val value = change.second.second
		when (change.second.first) {
			// The map key stays the old JID's userAtDomain, so lookups by the new JID miss this
			// entry.
			JoinRoomStorageField.ROOM_ID -> room.roomJid = Jid.fromString(value)
			JoinRoomStorageField.ROOM_CREATOR -> room.roomCreator = value
			JoinRoomStorageField.JOIN_TIME -> room.joinTime = value.toLongOrNull() ?: 0
			JoinRoomStorageField.LAST_VIEWED -> room.lastViewed = value.toLongOrNull() ?: 0
			JoinRoomStorageField.ROOM_NAME -> room.roomName = value
			JoinRoomStorageField.LAST_VIEWED_ID -> room.lastViewedMsgId = value
		}
	}

	/**
	 * lastViewed is in seconds: 1700 gives 1700000 ms; an unknown room gives 0.
	 */
	fun getLastViewedMessageTimeInMs(jid: Jid): Long = synchronized(rooms) { (rooms[jid.userAtDomain]?.lastViewed ?: 0) * 1000 }

	fun getMessageIdOfLastViewedMessage(jid: Jid): String? = synchronized(rooms) { rooms[jid.userAtDomain]?.lastViewedMsgId?.ifEmpty { null } }

	/** Whether a message of [timeInMs] is no later than the last one viewed in the room. */
	fun isAlreadyRead(jid: Jid, timeInMs: Long) = timeInMs <= getLastViewedMessageTimeInMs(jid)

	private fun write(change: () -> Unit) {
		// Change and serialization share one lock, so the XML sent matches the map right after
		// this change; the network call runs outside it.
		val xml = synchronized(rooms) {
			change()
			toXml(rooms.values)
		}
		XmppApiMultiUserChat.get(xmppAccount).setPrivateStorageData(NAMESPACE, xml)
	}

	private fun toXml(list: Collection<JoinedRoomData>): String {
		val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
		val root = doc.createElementNS(NAMESPACE, "rooms")
		doc.appendChild(root)
		list.forEach { room ->
			val element = doc.createElement(PrivateStorageJoinedRoomsParser.ROOM_KEY)
			fun add(tag: String, value: String) = element.appendChild(doc.createElement(tag).apply { textContent = value })
			add(JoinRoomStorageField.ROOM_ID.xmlTag, room.roomJid.userAtDomain)
			add(JoinRoomStorageField.ROOM_CREATOR.xmlTag, room.roomCreator)
			add(JoinRoomStorageField.JOIN_TIME.xmlTag, room.joinTime.toString())
			add(JoinRoomStorageField.LAST_VIEWED.xmlTag, room.lastViewed.toString())
			add(JoinRoomStorageField.ROOM_NAME.xmlTag, room.roomName)
			add(JoinRoomStorageField.LAST_VIEWED_ID.xmlTag, room.lastViewedMsgId)
			// Unknown tags kept from parsing are written after the known ones, so they survive
			// each rewrite.
			room.undefinedElements.forEach { (tag, value) -> add(tag, value) }
			root.appendChild(element)
		}
		val out = StringWriter()
		TransformerFactory.newInstance().newTransformer().transform(DOMSource(doc), StreamResult(out))
		return out.toString()
	}
}

package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmppgroup.CollabChatInfo
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppMultiUserChat

/** The SDK chat of each room the accounts are in or about to be in, with its state. */
class ChatRoomCache {

	class Item(val xmppChat: XmppMultiUserChat, var chatKey: Jid, val isCollab: Boolean = false) {
		var state = ChatRoomCacheState.NOT_IN_CHAT_ROOM
		/** The room while it is not in the repository yet. */
		var notSavedchatRoom: ChatRoom? = null
		var isPublic = false
		var isReady = false
	}

	private val items = ArrayList<Item>()
	/** Collab chats asked for before the account's room service was known. */
	val waitingCollabList: MutableList<CollabChatInfo> = ArrayList()

	@Synchronized
	fun addToCollabWaitingList(info: CollabChatInfo) {
		waitingCollabList.add(info)
	}

	@Synchronized
	fun getChatRoomCacheItem(jid: Jid): Item? = items.find { it.chatKey == jid }

	@Synchronized
	fun getChatRoomCacheItem(chat: XmppMultiUserChat): Item? = items.find { it.xmppChat === chat }

	fun getXmppChat(jid: Jid): XmppMultiUserChat? = getChatRoomCacheItem(jid)?.xmppChat

	/** An [InvalidJid] while a room made here has no address yet. */
	fun getChatKeyByChat(chat: XmppMultiUserChat): Jid? = getChatRoomCacheItem(chat)?.chatKey

	/** Keys [chat] by [jid]; a chat already cached keeps its state. */
	@Synchronized
	fun add(chat: XmppMultiUserChat, jid: Jid) {
		val item = getChatRoomCacheItem(chat)
		if (item != null) item.chatKey = jid else items.add(Item(chat, jid))
	}

	/** Caches [chat] of the new room [chatRoom], which gets its address when the server has made it. */
	@Synchronized
	fun add(chat: XmppMultiUserChat, chatRoom: ChatRoom) {
		items.add(Item(chat, InvalidJid()).also { it.notSavedchatRoom = chatRoom })
	}

	@Synchronized
	fun addAsCollabChat(chat: XmppMultiUserChat, jid: Jid) {
		items.add(Item(chat, jid, true))
	}

	@Synchronized
	fun remove(chat: XmppMultiUserChat) {
		items.removeAll { it.xmppChat === chat }
	}

	@Synchronized
	fun remove(jid: Jid) {
		items.removeAll { it.chatKey == jid }
	}

	fun deleteChatRoom(jid: Jid) = remove(jid)

	@Synchronized
	fun clearCacheForAccount(account: XmppAccount) {
		items.removeAll { it.xmppChat.api.account === account }
	}

	@Synchronized
	fun setState(event: ChatRoomStateEvent) {
		getChatRoomCacheItem(event.roomId)?.state = event.state
	}

	@Synchronized
	fun setState(chat: XmppMultiUserChat, state: ChatRoomCacheState) {
		getChatRoomCacheItem(chat)?.state = state
	}

	@Synchronized
	fun setReady(jid: Jid) {
		getChatRoomCacheItem(jid)?.isReady = true
	}

	@Synchronized
	fun joined(jid: Jid) = getChatRoomCacheItem(jid)?.state in JOINED

	fun isLeft(jid: Jid) = !joined(jid)

	@Synchronized
	fun isCollab(jid: Jid) = getChatRoomCacheItem(jid)?.isCollab == true

	@Synchronized
	fun hasWaitingToJoinChats() = items.any {
		it.state == ChatRoomCacheState.WAITING_TO_JOIN || it.state == ChatRoomCacheState.WAITING_TO_JOIN_FROM_SYNC
	}

	private companion object {
		val JOINED = setOf(ChatRoomCacheState.JOINED_SYNCED, ChatRoomCacheState.JOINED_WAITING_FOR_SYNC,
				ChatRoomCacheState.JOINED_NOT_SYNCABLE)
	}
}

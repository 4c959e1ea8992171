package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.im.Participant
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.handler.XmppMultiUserChatHandler

import io.reactivex.Single
import io.reactivex.subjects.Subject

/** Multi-user chat rooms of the XMPP accounts. */
interface ChatRoomApi {
	val onErrorEventObservable: Subject<ChatRoomErrorEvent>
	val onChatRoomStateObservable: Subject<ChatRoomStateEvent>
	/** The user@domain of each account whose room service is available. */
	val onServiceAvailabilityObservable: Subject<Set<String>>

	fun accountConnected(xmppAccount: XmppAccount)
	fun accountDisconnected(xmppAccount: XmppAccount)
	fun clearCacheForAccount(account: XmppAccount)
	fun isGroupChatCapable(buddyKey: String): Boolean
	fun isChatRoomActive(chatKey: Jid): Boolean
	fun isServiceAvailableForAnyAccount(): Boolean
	fun isServiceAvailable(userAtDomain: String): Boolean

	fun createRoom(chatRoom: ChatRoom)
	/** Gives the room's id, or -1 while the account's room service is not known yet. */
	fun initCollabChat(chatKey: Jid, username: String, password: String, account: XmppAccount): Single<Long>
	fun joinRooms(roomsJid: List<LocalRoomInfo>, account: XmppAccount)
	fun sendMessage(chatRoom: ChatRoom, message: String)
	fun inviteMembers(chatRoom: ChatRoom)
	fun reInviteToPrivateRoom(chatRoomId: Long, buddy: XmppBuddy)
	fun updateRoomDetails(chatRoom: ChatRoom)
	fun removeMember(chatRoom: ChatRoom, participant: Participant)
	fun requestMembersList(chatRoom: ChatRoom): Boolean
	fun forceOffline(jid: Jid)
	fun leaveRoom(chatRoom: ChatRoom)
	fun deleteRoom(chatRoom: ChatRoom)
	fun deleteCollabChatRoom(jid: Jid)

	fun getRoomInfo(accId: String, jid: Jid)
	fun updateRoomList(downloadDetails: Boolean)
	fun updateJoinedRooms()
	/** The handler to register with each account's multi-user-chat API. */
	fun getChatHandler(): XmppMultiUserChatHandler
}

/*
 * Connects each XMPP account to the app while it is registered: [update] sets the SDK handlers
 * once per sign-in and tells the chat-room API when the account joins and leaves. Outgoing text
 * and files are first stored through [imData] under a fresh UUID as their external id. The int
 * handle the SDK returns is then mapped to that id in [sending] or [sendingFiles], so the SDK's
 * success or failure callbacks can set the stored status through [chatRepo]. Incoming messages,
 * files and typing state are matched to a stored one-to-one chat through [getOrAddChat], which
 * makes the chat on first contact.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.filetransfer.storagetools.getFilenameFromPath
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.XmppApiChat
import com.rendator.sdk.XmppApiMultiUserChat
import com.rendator.sdk.XmppChat
import com.rendator.sdk.handler.XmppChatHandler
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents

import java.io.File
import java.util.UUID

/**
 * Joins each signed-in XMPP account to the app: its room events go to the chat-room API, which is told when the
 * account comes and goes, and its one-to-one messages and files are sent here and stored through [imData], which syncs them.
 */
class XmppChats(private val accounts: IAccounts, private val chatApi: IChatApi, private val chatRepo: ChatRepo,
		private val isComposingSource: IsComposingSource, private val imData: ImData = BriaGraph.imData) : IAccountsStateObserver, XmppChatHandler {

	/**
	 * Accounts currently registered; add and remove return true only on a real change, so handlers
	 * are set once per sign-in.
	 */
	private val connected = HashSet<XmppAccount>()
	/**
	 * SDK chat per account and remote user@domain, filled both by [xmppChatOf] and by [onNewChat]
	 * for chats the other side opens.
	 */
	private val chats = HashMap<Pair<XmppAccount, String>, XmppChat>()
	/**
	 * SDK send handle of a text message to its external id. This map and [sendingFiles] are both
	 * guarded by the lock on this map.
	 */
	private val sending = HashMap<Int, String>()
	/**
	 * SDK send handle of a file to the external id of its stored transfer.
	 */
	private val sendingFiles = HashMap<Int, String>()

	/**
	 * The observer is attached before the scan of existing accounts, so a change reported from
	 * then on is handled by [onChannelStateChanged].
	 */
	init {
		accounts.attachStateObserver(this)
		accounts.getAccounts(AccountsFilter.XMPP).forEach { update(it) }
	}

	override fun onStateChanged(account: Account, state: ERegistrationState) {
	}

	override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
		// Every channel change of an XMPP account re-checks its state; [update] ignores repeats.
		if (account.type == EAccountType.Xmpp) update(account)
	}

	@Synchronized
	private fun update(account: Account) {
		// An account without an SDK object is skipped.
		val sdk = account.sdkXmppAccount ?: return
		if (account.state == ERegistrationState.Registered) {
			if (connected.add(sdk)) {
				XmppApiMultiUserChat.get(sdk).setHandler(chatApi.chatRoomApi.getChatHandler())
				XmppApiChat.get(sdk).setHandler(this)
				chatApi.chatRoomApi.accountConnected(sdk)
			}
		} else if (connected.remove(sdk)) {
			chatApi.chatRoomApi.accountDisconnected(sdk)
		}
	}

	/** The one-to-one chat of account [accountId] (user@domain) with [remoteAddress], made when there is none. */
	fun getOrAddChat(accountId: String, remoteAddress: String): ChatData {
		// The address is reduced to its user@domain form before it goes into the buddy key and the
		// participant set.
		val remote = Jid.fromString(remoteAddress).userAtDomain
		// The lookup waits for the repository; when it finds nothing, a chat with id 0 and the
		// current time is made and added.
		return chatRepo.getChatByRemoteAddressAndType(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, remote), ChatType.XMPP, accountId)
				.blockingGet()
				?: ChatData(0, ChatType.XMPP, hashSetOf(Jid.fromString(remote)), accountId, System.currentTimeMillis(), "")
						.also { chatRepo.addChat(it) }
	}

	/** Stores [text] as sending in [chat] through [imData] (which syncs it) and sends it; it is marked sent when the server takes it. */
	fun sendMessage(chat: ChatData, text: String, xmppThreadId: String = "") {
		// With the account signed out, only a warning is logged and nothing is stored.
		val xmppChat = xmppChatOf(chat) ?: return Unit.also { Log.w(TAG, "sendMessage: account ${chat.accountId} not signed in") }
		val im = store(chat, 1, System.currentTimeMillis(), text, UUID.randomUUID().toString(), xmppChat.remoteAddress, xmppThreadId)
		// The send runs inside the lock, so a success or failure callback on another thread waits
		// until the handle is mapped and cannot miss it.
		synchronized(sending) { sending[xmppChat.sendMessage(text, "")] = im.externalId }
	}

	/** Stores a file transfer in [chat] of each file of [paths] through [imData], 256 until sent (258); a file not sent fails alone (260). */
	fun sendFiles(chat: ChatData, paths: Array<String>) {
		val xmppChat = xmppChatOf(chat) ?: return Unit.also { Log.w(TAG, "sendFiles: account ${chat.accountId} not signed in") }
		for (path in paths) {
			val im = store(chat, 256, System.currentTimeMillis(), getFilenameFromPath(path), UUID.randomUUID().toString(), xmppChat.remoteAddress, "")
			// Each file gets its own stored transfer and handle; this map is also guarded by the
			// lock on [sending].
			synchronized(sending) { sendingFiles[xmppChat.sendFile(path)] = im.externalId }
		}
	}

	/** Where the bytes of the file [fileName] received with message [externalId] are kept, in the app's own files. */
	fun receivedFile(externalId: String, fileName: String) = File(BriaGraph.application.filesDir, "received/$externalId/$fileName")

	/**
	 * The same time is used for the time and the modification time; the conversation id is set
	 * before [imData] stores the message, and the message is returned.
	 */
	private fun store(chat: ChatData, status: Int, time: Long, text: String, externalId: String, remoteAddress: String, threadId: String) =
			InstantMessageData.InstantMessageDataBuilder().setMessage(text).setStatus(status).setTime(time).setModTime(time)
					.setExternalId(externalId).setRemoteAddress(remoteAddress).setXmppThreadId(threadId).createInstantMessageData()
					.also { it.conversationId = chat.id; imData.addMessage(it) }

	/** Tells the contact of [chat] whether the user is typing. */
	fun setIsComposing(chat: ChatData, composing: Boolean) {
		// Nothing is sent while the account is signed out or the chat has no participant.
		xmppChatOf(chat)?.setIsComposingMessage(composing)
	}

	@Synchronized
	private fun xmppChatOf(chat: ChatData): XmppChat? {
		// The account is matched by its user@domain; null means it is not registered now.
		val account = connected.find { getUserAtDomain(it) == chat.accountId } ?: return null
		// A one-to-one chat uses only its first participant.
		val remote = chat.participants.firstOrNull()?.userAtDomain ?: return null
		// The SDK chat is made once per account and remote address, then reused.
		return chats.getOrPut(account to remote) { XmppApiChat.get(account).createChat(remote) }
	}

	/**
	 * Maps an SDK chat back to its stored chat and makes that chat if it is new.
	 */
	private fun chatOf(xmppChat: XmppChat) = getOrAddChat(getUserAtDomain(xmppChat.api.account), xmppChat.remoteAddress)

	override fun onNewChat(chat: XmppChat, evt: XmppChatEvents.NewChatEvent) {
		// Locks this, the same monitor as [xmppChatOf], so both see one [chats] map.
		synchronized(this) { chats[chat.api.account to chat.remoteAddress] = chat }
	}

	override fun onNewMessage(chat: XmppChat, evt: XmppChatEvents.NewMessageEvent) {
		// Seconds and milliseconds are joined: timestamp 12 and millisecond 345 give 12345 ms.
		store(chatOf(chat), 10, evt.timestamp * 1000 + evt.millisecond, evt.plain, evt.messageId, chat.remoteAddress, evt.threadId)
	}

	override fun onNewFile(chat: XmppChat, evt: XmppChatEvents.NewFileEvent) {
		val message = evt.message
		receivedFile(message.messageId, evt.fileName).apply { parentFile!!.mkdirs() }.writeBytes(evt.content)
		store(chatOf(chat), 259, message.timestamp * 1000 + message.millisecond, evt.fileName, message.messageId, chat.remoteAddress, message.threadId)
	}

	override fun onSendMessageSuccess(chat: XmppChat, evt: XmppChatEvents.SendMessageSuccessEvent) {
		// The handle is looked up in both maps: a text message becomes status 2, a file 258.
		synchronized(sending) { sending.remove(evt.handle) }?.let { chatRepo.updateMessageStatus(it, 2) }
		synchronized(sending) { sendingFiles.remove(evt.handle) }?.let { chatRepo.updateMessageStatus(it, 258) }
	}

	override fun onSendMessageFailure(chat: XmppChat, evt: XmppChatEvents.SendMessageFailureEvent) {
		// Only a file transfer has its status set here (260); the log shows whichever id was
		// found.
		val externalId = synchronized(sending) { sending.remove(evt.handle) }
		val file = synchronized(sending) { sendingFiles.remove(evt.handle) }?.also { chatRepo.updateMessageStatus(it, 260) }
		Log.w(TAG, "Message to ${chat.remoteAddress} not sent: ${externalId ?: file}")
	}

	override fun onIsComposingMessage(chat: XmppChat, evt: XmppChatEvents.IsComposingMessageEvent) {
		// The typing state is keyed by the stored chat's id, and the chat is made if it is new.
		isComposingSource.setIsComposing(chatOf(chat).id, evt.isComposing)
	}

	private companion object {
		const val TAG = "XmppChats"
	}
}

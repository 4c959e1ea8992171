package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.IChatApi
import com.lanvino.common.controller.im.roomdb.entities.ChatData
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/** What a conversation is: the chat [chatId] of [type] with [remoteAddress], of account [accountId]. */
class ConversationData(val chatId: Long, val remoteAddress: String, val accountId: String, val type: ChatType) {
	val isSmsType: Boolean
		get() = type == ChatType.SMS_API
	val isChatRoom: Boolean
		get() = type == ChatType.CHAT_ROOM
}

/** The messages of the conversation shown, oldest first. */
class ConvDataProvider {
	var data: ConversationData? = null
		private set

	fun setChatData(chatId: Long, data: ConversationData) {
		this.data = data
	}

	val messages: List<Message>
		get() = data?.let { BriaGraph.imData.chatRepo.getMessagesForChat(it.chatId, it.type) }?.sortedBy { it.creationTime } ?: emptyList()
}

/**
 * One conversation: a one-to-one chat with the XMPP address of [KEY_IM_KEY] (as the contacts list sends it), or
 * the room of [KEY_CHAT_ROOM_ID]. Messages are sent and typing is told through the XMPP chats; what is stored shows.
 */
class ConvPresenter : AbstractPresenter() {

	enum class Events : IPresenterEventTypeEnum { CLOSE_SEARCH_VIEW, CONVERSATION_UPDATED, INPUT_TEXT, IS_COMPOSING, GO_UP }

	val TAG = "ConvPresenter"
	val chatApi: IChatApi
		get() = BriaGraph.chatApi
	val disposables = CompositeDisposable()
	val dataProvider = ConvDataProvider()
	lateinit var conversationData: ConversationData
	private var chat: ChatData? = null
	private var chatRoom: ChatRoom? = null

	companion object {
		const val KEY_IM_KEY = "IM_KEY"
		const val KEY_CHAT_ROOM_ID = "CHAT_ROOM_ID"
	}

	override fun onDestroy() = disposables.dispose()

	/** Reads the conversation from [bundle] and shows it; the screen closes when the bundle names none. */
	fun init(bundle: Bundle) {
		disposables.add(Single.fromCallable { initConversation(bundle) }
				.subscribe(InitConversationConsumer(this, bundle), io.reactivex.functions.Consumer { Log.e(TAG, "init: " + it.message) }))
	}

	private fun initConversation(bundle: Bundle): Boolean {
		if (bundle.containsKey(KEY_CHAT_ROOM_ID)) {
			val room = BriaGraph.imData.chatRepo.getChatRoom(bundle.getLong(KEY_CHAT_ROOM_ID)) ?: return false
			chatRoom = room
			conversationData = ConversationData(room.id, room.chatKey.userAtDomain, room.accountId, ChatType.CHAT_ROOM)
			return true
		}
		val remoteAddress = bundle.getString(KEY_IM_KEY, "")
		val account = BriaGraph.accounts.getAccounts(AccountsFilter.XMPP).firstOrNull { it.state == ERegistrationState.Registered }
		if (remoteAddress.isEmpty() || account == null) return false
		val chatData = BriaGraph.xmppChats.getOrAddChat(getUserAtDomain(account), remoteAddress)
		chat = chatData
		conversationData = ConversationData(chatData.id, remoteAddress, chatData.accountId, ChatType.XMPP)
		disposables.add(BriaGraph.imData.chatRepo.dataChangedObservable.observeOn(AndroidSchedulers.mainThread())
				.subscribe { firePresenterEvent(Events.CONVERSATION_UPDATED) })
		disposables.add(BriaGraph.isComposingSource.observable.filter { it.conversationId == chatData.id }
				.subscribe { firePresenterEvent(Events.IS_COMPOSING, it.isComposing) })
		disposables.add(BriaGraph.imData.observableOnListMessagesAdded.filter { ims -> ims.any { it.conversationId == chatData.id && !it.isRead } }
				.observeOn(AndroidSchedulers.mainThread()).subscribe { publishActiveConversation() })
		return true
	}

	override fun getTitle(): String? = if (::conversationData.isInitialized) chatRoom?.name ?: conversationData.remoteAddress else null

	val messages: List<Message>
		get() = dataProvider.messages

	/** Only SMS conversations look their number up in the contacts, and this client has no SMS account. */
	fun findContactByNumberAsync(number: String) = Log.d(TAG, "no SMS contact lookup for $number")

	/**
	 * The conversation is on screen: its messages count as read, a one-to-one chat's (through ImData, which syncs it)
	 * also as they come while it shows.
	 */
	fun publishActiveConversation() {
		if (chatRoom == null) BriaGraph.imData.markMessagesRead(conversationData.chatId)
		else BriaGraph.imData.chatRepo.markReadChat(conversationData.chatId, conversationData.type)
	}

	fun prepareInputText(text: String) = firePresenterEvent(Events.INPUT_TEXT, text)

	fun sendMessage(text: String) {
		if (text.isBlank()) return
		chatRoom?.let { chatApi.chatRoomApi.sendMessage(it, text) } ?: chat?.let { BriaGraph.xmppChats.sendMessage(it, text) }
	}

	/** The user is typing while the input holds text. */
	fun setIsComposing(composing: Boolean) {
		chat?.let { BriaGraph.xmppChats.setIsComposing(it, composing) }
	}

	/** Files picked or handed over go to the one-to-one chat's contact; rooms send no files, so they are only logged. */
	fun sendFiles(files: Array<String>) {
		chat?.let { BriaGraph.xmppChats.sendFiles(it, files) } ?: Log.w(TAG, "no file transfer in rooms for " + files.joinToString())
	}

	fun cleanAndGoUp() {
		disposables.clear()
		firePresenterEvent(Events.GO_UP)
	}
}

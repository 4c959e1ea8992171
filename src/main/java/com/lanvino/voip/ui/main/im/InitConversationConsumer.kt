/*
 * Handles the boolean result of conversation setup for a ConvPresenter, using the launch bundle
 * for follow-up actions. On success it starts a contact lookup for SMS conversations or subscribes
 * to chat room state for chat rooms, then updates the presenter and data provider, fills the input
 * field, and sends any text or files carried in the bundle. On failure it logs and navigates up.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

/**
 * Consumer of initConversation's resulting boolean.
 */
internal class InitConversationConsumer(internal val presenter: ConvPresenter, private val bundle: Bundle) : Consumer<Boolean> {

    @Throws(Exception::class)
    override fun accept(initialized: Boolean) {
        if (initialized) {

            if (presenter.conversationData.isSmsType) {

                val buddysNumber = presenter.conversationData.remoteAddress

                // An empty remote address skips the contact lookup, but the rest of the setup
                // still runs.
                if (buddysNumber.isNotEmpty()) {
                    presenter.findContactByNumberAsync(buddysNumber)
                }
            } else if (presenter.conversationData.isChatRoom) {
                // The subscription is added to the presenter's disposables, so its lifetime
                // follows theirs.
                presenter.disposables.add(
                        presenter.chatApi.chatRoomApi.onChatRoomStateObservable
                                .filter(ChatRoomStateFilter(this))
                                .subscribe(
                                        ChatRoomStateSubscriber(this),
                                        ChatRoomStateErrorHandler(this)
                                )
                )
            }

            Log.d(presenter.TAG, "Init Conversation")
            presenter.firePresenterEvent(ConvPresenter.Events.CLOSE_SEARCH_VIEW)
            presenter.publishActiveConversation()
            presenter.dataProvider.setChatData(presenter.conversationData.chatId, presenter.conversationData)
            presenter.firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED)

            // If the key is missing, the input field is filled with an empty string.
            presenter.prepareInputText(bundle.getString("KEY_TEXT_FOR_TEXT_EDIT", ""))

            if (bundle.containsKey("INPUT_TEXT")) {
                val msgToSend = bundle.getString("INPUT_TEXT")

                Log.d(presenter.TAG, "Trying to send message")
                if (msgToSend == null) {
                    Log.d(presenter.TAG, "Message retrieved from bundle is null. Sending message failed.")
                } else {
                    presenter.sendMessage(msgToSend)
                }
            }

            if (bundle.containsKey("FILES_TO_SEND")) {
                val files = bundle.getStringArray("FILES_TO_SEND")
                // A null array under the key is skipped silently, unlike a null message, which is
                // logged.
                if (files != null)
                    presenter.sendFiles(files)
            }
        } else {
            Log.w(presenter.TAG, "Parsing of bundle failed.")
            presenter.cleanAndGoUp()
        }
    }
}

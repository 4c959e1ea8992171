/*
 * Three RxJava callbacks for a chat room state stream, each reaching the presenter through the
 * InitConversationConsumer it is given. The predicate keeps events whose room user@domain equals
 * the conversation's remote address, the consumer turns each kept event into CONVERSATION_UPDATED,
 * and the error handler logs the throwable's message under the presenter's tag.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.chatroom.ChatRoomStateEvent
import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate

/** Passes the state changes of the conversation's room. */
internal class ChatRoomStateFilter(private val consumer: InitConversationConsumer) : Predicate<ChatRoomStateEvent> {
	override fun test(event: ChatRoomStateEvent) = event.roomId.userAtDomain == consumer.presenter.conversationData.remoteAddress
}

internal class ChatRoomStateSubscriber(private val consumer: InitConversationConsumer) : Consumer<ChatRoomStateEvent> {
	override fun accept(event: ChatRoomStateEvent) = consumer.presenter.firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED)
}

internal class ChatRoomStateErrorHandler(private val consumer: InitConversationConsumer) : Consumer<Throwable> {
	override fun accept(t: Throwable) = Log.e(consumer.presenter.TAG, "room state: " + t.message)
}

/*
 * An Rx error consumer that logs a throwable's localized message under the chat room tag when
 * joining private chat rooms fails.
 */
package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

object JoinPrivateChatRoomsErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.e(ChatRoomApiImpl.TAG, "Join private Chat Rooms ERROR!!! " + throwable.localizedMessage)
    }
}

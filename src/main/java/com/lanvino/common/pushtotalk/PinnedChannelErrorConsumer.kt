/*
 * Reports each Throwable it receives through CrashInDebug with the PttConversations tag.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

object PinnedChannelErrorConsumer : Consumer<Throwable> {

    override fun accept(error: Throwable) = CrashInDebug.with("PttConversations", error)
}

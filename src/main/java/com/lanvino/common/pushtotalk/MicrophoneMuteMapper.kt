/*
 * Maps a PTT session to a mute flag. It is true only for an outgoing session that is not Talking,
 * and false for every other session.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.PttSession
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some

import io.reactivex.functions.Function

object MicrophoneMuteMapper : Function<PttSession, Boolean> {
    override fun apply(session: PttSession) =
            if (session is Some.Outgoing) session.state != Some.State.Talking else false
}

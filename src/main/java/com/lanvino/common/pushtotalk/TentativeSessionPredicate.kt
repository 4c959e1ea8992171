/*
 * Rx predicate that passes only PttSession.Tentative instances, for filtering session streams.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.PttSession

import io.reactivex.functions.Predicate

object TentativeSessionPredicate : Predicate<PttSession> {
    override fun test(session: PttSession) = session is PttSession.Tentative
}

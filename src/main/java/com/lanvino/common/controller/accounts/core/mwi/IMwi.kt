/*
 * Reports new voicemail counts per account and as a live total, as a three-state result.
 */
package com.lanvino.common.controller.accounts.core.mwi

import com.lanvino.common.controller.accounts.core.Account
import io.reactivex.Observable

interface IMwi {

    fun getTotalCountOfNewMessagesObservableWithInitialValue(): Observable<MessageCount>

    fun getTotalCountOfNewMessages(): MessageCount

    fun getCountOfNewMessagesFor(account: Account): MessageCount

    sealed class MessageCount {
        object None : MessageCount()
        object Some : MessageCount() // > 0
        /**
         * Used when the exact count is known.
         */
        data class Exactly(val value: Int) : MessageCount()
    }
}

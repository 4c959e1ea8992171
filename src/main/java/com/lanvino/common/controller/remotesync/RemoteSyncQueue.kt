/*
 * Holds two kinds of work for one connection: conversation fetches and accounts waiting for a
 * message count. Both are CopyOnWriteArrayLists, so they can be read and changed from several
 * threads without outside locking.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.accounts.core.Account
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Work held for one connection while it is not connected.
 */
class RemoteSyncQueue {
    private val listOfFetchConversationsOffset = CopyOnWriteArrayList<FetchConversationsOffset>()
    private val pendingGetMessagesCount = CopyOnWriteArrayList<Account>()

    /**
     * Returns the live list itself, so callers add and remove fetches in place.
     */
    fun getListOfFetchConversationsOffset(): CopyOnWriteArrayList<FetchConversationsOffset> = listOfFetchConversationsOffset

    fun addPendingGetMessagesCount(account: Account) {
        // addIfAbsent compares with equals, so an account that is already waiting is not queued
        // twice.
        pendingGetMessagesCount.addIfAbsent(account)
    }
}

/*
 * Asks the SDK for message counts for one account sync string and a list of ints.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.SipRemoteSync

data class GetMessageCountRequest(
    val accountSyncString: String,
    val list: ArrayList<Int>
) : SyncRequestNew(), Comparable<SyncRequestNew> {
    override fun send(sync: SipRemoteSync) =
        sync.getMessageCount(accountSyncString, list)

    /**
     * Ties only with another count request, and every other request, SetAccountsRequest included,
     * gets -1.
     */
    override fun compareTo(other: SyncRequestNew): Int =
        when (other) {
            is SetAccountsRequest -> -1
            is GetMessageCountRequest -> 0
            else -> -1
        }
}

/*
 * Request that passes its list of account strings to setAccounts and orders itself against other
 * request kinds.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.SipRemoteSync

data class SetAccountsRequest(val list: List<String>): SyncRequestNew(), Comparable<SyncRequestNew>
{
    override fun send(sync: SipRemoteSync) = sync.setAccounts(list)

    /**
     * Equal only to another SetAccountsRequest and greater than any other request kind.
     */
    override fun compareTo(other: SyncRequestNew) = if (other is SetAccountsRequest) 0 else 1
}

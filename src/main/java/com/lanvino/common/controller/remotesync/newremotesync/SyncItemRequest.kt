/*
 * Request that syncs one RemoteSyncItem and ranks itself against other request kinds.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.pb.Remotesync

data class SyncItemRequest(val item: Remotesync.RemoteSyncItem): SyncRequestNew(), Comparable<SyncRequestNew> {
    override fun send(sync: SipRemoteSync): Long {
        return sync.syncItem(item)
    }

    override fun compareTo(other: SyncRequestNew): Int {
        // Example: against a SetAccountsRequest it returns -1, so an ascending sort puts the sync
        // item first.
        return when (other) {
            is SetAccountsRequest -> -1
            is SyncItemRequest -> 0
            else -> 1
        }
    }
}

/*
 * Appends one range-fetch request per account id to an incoming batch of item sync requests. The
 * caller's requests keep their order and come first, followed by the range fetches.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.remotesync.SyncRequest
import com.lanvino.common.controller.remotesync.connection.RemoteSync

import io.reactivex.functions.Function

internal class AccountSyncRequests(private val sync: RemoteSync)
    : Function<List<SyncRequest.SyncItemRequest>, List<SyncRequest>> {

    override fun apply(it: List<SyncRequest.SyncItemRequest>): List<SyncRequest> {
        // Builds one request for each entry in the account sync data; when there are no entries,
        // the result holds only the input requests.
        val fetchRangeRevisions = sync.remoteSyncData.accountSyncString
                .map { accountId ->
                    SyncRequest.FetchRangeRevisionRequest(0L, 0L, mutableListOf(3), "", accountId,
                                                          true, RemoteSyncCallLogModule.REMOTE_SYNC__CALL_HISTORY_COUNT, 0, false)
                }

        return mutableListOf<SyncRequest>().apply {
            addAll(it)
            addAll(fetchRangeRevisions)
        }
    }
}

package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

import kotlin.Pair

/**
 * Pairs the item with the list of local call log
 * entities found for it.
 */
internal class PairWithLocalCalls(
        private val item: Remotesync.RemoteSyncItemUpdate
) : Function<List<CallLogEntity>, Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>>> {

    @Throws(Exception::class)
    override fun apply(logs: List<CallLogEntity>): Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>> {
        // The list may be empty. The pair is still emitted, and dropping empty lists is left to
        // downstream steps.
        return Pair(item, logs)
    }
}

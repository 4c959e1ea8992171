package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

import kotlin.Pair

/**
 * Pairs the incoming item with the first call log
 * of the list of local call logs.
 */
internal object FirstLocalCall : Function<Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>>,
        Pair<Remotesync.RemoteSyncItemUpdate, CallLogEntity>> {
    @Throws(Exception::class)
    override fun apply(pair: Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>>):
            Pair<Remotesync.RemoteSyncItemUpdate, CallLogEntity>{
        // Only the first entity is kept and any further matches are dropped. first() throws
        // NoSuchElementException if the list is empty.
        return Pair(pair.first, pair.second.first())
    }
}

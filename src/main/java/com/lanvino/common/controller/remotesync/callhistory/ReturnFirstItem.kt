package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

import kotlin.Pair

/**
 * Returns the first item of the pair once the update
 * of the call log entity completes.
 */
internal class ReturnFirstItem(
        private val pair: Pair<Remotesync.RemoteSyncItemUpdate, CallLogEntity>
) : Function<Int, Remotesync.RemoteSyncItemUpdate> {

    @Throws(Exception::class)
    override fun apply(rows: Int) : Remotesync.RemoteSyncItemUpdate {
        // The row count is ignored, so the original item is emitted even if the update changed no
        // rows.
        return pair.first
    }
}

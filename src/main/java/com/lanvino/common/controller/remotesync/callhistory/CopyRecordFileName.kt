package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

import kotlin.Pair

/**
 * Copies the record file name of the given entity to the
 * call log entity of the pair and returns that entity.
 */
internal class CopyRecordFileName(
        private val pair: Pair<Remotesync.RemoteSyncItemUpdate, CallLogEntity>
) : Function<CallLogEntity, CallLogEntity> {

    @Throws(Exception::class)
    override fun apply(entity : CallLogEntity): CallLogEntity {
        // Mutates the pair's entity in place. The fetched entity only supplies the record file
        // name and is then discarded.
        pair.second.recordFileName = entity.recordFileName
        return pair.second
    }
}

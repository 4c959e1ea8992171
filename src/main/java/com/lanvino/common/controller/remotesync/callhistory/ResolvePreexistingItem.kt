package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.Single
import io.reactivex.functions.Function

import kotlin.Pair

/**
 * Fetches the local call log matching the client ID of the preexisting item,
 * copies its record file name to the paired entity, updates that entity in the
 * local database and then emits the item.
 */
internal class ResolvePreexistingItem(
        val module: RemoteSyncCallLogModule
) : Function<Pair<Remotesync.RemoteSyncItemUpdate, CallLogEntity>, Single<Remotesync.RemoteSyncItemUpdate>> {

    @Throws(Exception::class)
    override fun apply(pair: Pair<Remotesync.RemoteSyncItemUpdate, CallLogEntity>):
            Single<Remotesync.RemoteSyncItemUpdate> {
        // If no local row has the item's client ID, the Maybe is empty and flatMapSingle signals
        // NoSuchElementException instead of emitting the item.
        return module.callLogApi
                .get(pair.first.clientID.toLong())
                .map(CopyRecordFileName(pair))
                .flatMapSingle(UpdateCallLogLocally(this))
                .map(ReturnFirstItem(pair))
    }
}

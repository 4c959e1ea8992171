/*
 * Maps each emitted call log entity to a new pair of the captured pair's update and that entity;
 * the captured pair's second element, of any type, is dropped.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

internal class PreexistEntityPairMapper(private val pair: Pair<Remotesync.RemoteSyncItemUpdate, *>) :
    Function<CallLogEntity, Pair<Remotesync.RemoteSyncItemUpdate, CallLogEntity>> {
    override fun apply(it: CallLogEntity): Pair<Remotesync.RemoteSyncItemUpdate, CallLogEntity> =
        Pair<Remotesync.RemoteSyncItemUpdate, CallLogEntity>(pair.first, it)
}

/*
 * Wraps a list of call log entities into a pair with the captured sync update, giving the pair
 * shape that PreexistEmptyPairFilter tests.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

internal class PreexistItemPairMapper(private val item: Remotesync.RemoteSyncItemUpdate) :
    Function<List<CallLogEntity>, Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>>> {
    override fun apply(it: List<CallLogEntity>): Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>> {
        return Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>>(item, it)
    }
}

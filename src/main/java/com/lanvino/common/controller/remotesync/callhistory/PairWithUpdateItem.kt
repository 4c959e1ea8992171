/*
 * Wraps a call log entity list and the captured remote sync item into a pair, built the same way
 * as in PairWithAddItem, for the pair predicates and PairFirstItem.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

internal class PairWithUpdateItem(private val item: Remotesync.RemoteSyncItem)
    : Function<List<CallLogEntity>, Pair<Remotesync.RemoteSyncItem, List<CallLogEntity>>> {

    override fun apply(it: List<CallLogEntity>): Pair<Remotesync.RemoteSyncItem, List<CallLogEntity>> {
        return Pair(item, it)
    }
}

/*
 * Pairs the captured remote sync item with a list of call log entities, producing the pair shape
 * tested by HasCallLogsPairPredicate and NoCallLogsPairPredicate.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

internal class PairWithAddItem(private val item: Remotesync.RemoteSyncItem)
    : Function<List<CallLogEntity>, Pair<Remotesync.RemoteSyncItem, List<CallLogEntity>>> {

    override fun apply(it: List<CallLogEntity>): Pair<Remotesync.RemoteSyncItem, List<CallLogEntity>> {
        return Pair(item, it)
    }
}

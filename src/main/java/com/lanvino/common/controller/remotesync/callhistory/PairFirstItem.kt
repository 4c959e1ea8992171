/*
 * Drops the entity list from a pair of remote item and call log list, keeping only the remote sync
 * item for later steps.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

internal object PairFirstItem
    : Function<Pair<Remotesync.RemoteSyncItem, List<CallLogEntity>>, Remotesync.RemoteSyncItem> {

    override fun apply(it: Pair<Remotesync.RemoteSyncItem, List<CallLogEntity>>): Remotesync.RemoteSyncItem {
        return it.first
    }
}

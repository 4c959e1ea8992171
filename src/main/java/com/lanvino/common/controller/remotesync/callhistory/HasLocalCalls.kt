package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Predicate

import kotlin.Pair

/**
 * Passes only pairs whose list of local call logs
 * is not empty.
 */
internal object HasLocalCalls
    : Predicate<Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>>> {

    @Throws(Exception::class)
    override fun test(pair: Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>>): Boolean {
        // An empty list must be dropped before FirstLocalCall, because first() there throws on an
        // empty list.
        return pair.second.isNotEmpty()
    }
}

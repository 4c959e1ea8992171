/*
 * Passes a remote item paired with call log entities only when that list holds at least one
 * entity; NoCallLogsPairPredicate covers the opposite case.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Predicate

internal object HasCallLogsPairPredicate
    : Predicate<Pair<Remotesync.RemoteSyncItem, List<CallLogEntity>>> {

    override fun test(it: Pair<Remotesync.RemoteSyncItem, List<CallLogEntity>>): Boolean {
        return it.second.isNotEmpty()
    }
}

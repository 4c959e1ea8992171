/*
 * RxJava predicate that passes an update-and-entities pair only when its list of call log entities
 * is empty; the update itself is not checked.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Predicate

internal object PreexistEmptyPairFilter :
    Predicate<Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>>> {
    override fun test(it: Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>>): Boolean {
        return it.second.isEmpty()
    }
}

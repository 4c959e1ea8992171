/*
 * Passes a remote sync item only when its deleted flag is false, the same test as
 * AddNotDeletedPredicate.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Predicate

internal object UpdateNotDeletedPredicate : Predicate<Remotesync.RemoteSyncItem> {

    override fun test(it: Remotesync.RemoteSyncItem): Boolean {
        return !it.itemDeleted
    }
}

/*
 * Passes a remote sync item only when its deleted flag is false.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Predicate

internal object AddNotDeletedPredicate : Predicate<Remotesync.RemoteSyncItem> {

    override fun test(it: Remotesync.RemoteSyncItem): Boolean {
        return !it.itemDeleted
    }
}

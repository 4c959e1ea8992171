package com.lanvino.common.controller.remotesync.callhistory

import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Predicate

/**
 * Allows downstream consumers to only allow deleted items through their
 * processing chain. Filters out all other item updates.
 */
internal object IsItemDeleted : Predicate<Remotesync.RemoteSyncItemUpdate> {

    @Throws(Exception::class)
    override fun test(it: Remotesync.RemoteSyncItemUpdate): Boolean {
        // Only the deleted flag matters, so a deleted item also marked preexisting still passes.
        return it.itemDeleted
    }
}

package com.lanvino.common.controller.remotesync.callhistory

import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Predicate

/**
 * Allows only an item update event containing a preexisting
 * item to be forwarded to the subscriber.
 */
internal object IsPreexistingForUpdate : Predicate<Remotesync.RemoteSyncItemUpdate> {

    @Throws(Exception::class)
    override fun test(it: Remotesync.RemoteSyncItemUpdate): Boolean {
        // This is the same test as IsPreexisting: the deleted flag is ignored, so deleted
        // preexisting items pass.
        return it.preexists
    }
}

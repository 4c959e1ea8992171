package com.lanvino.common.controller.remotesync.callhistory

import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Predicate

/**
 * Allows downstream consumers to pass only items whose
 * [Remotesync.RemoteSyncItemUpdate.preexists] flag is set.
 * All other updates are filtered out.
 */
internal object IsPreexisting : Predicate<Remotesync.RemoteSyncItemUpdate> {

    @Throws(Exception::class)
    override fun test(update: Remotesync.RemoteSyncItemUpdate): Boolean {
        // The deleted flag is ignored, so a deleted preexisting item passes here as well.
        return update.preexists
    }
}

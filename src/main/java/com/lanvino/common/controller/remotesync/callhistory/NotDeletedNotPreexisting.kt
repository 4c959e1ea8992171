/*
 * Acts as an RxJava filter predicate over remote sync item updates.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Predicate

/**
 * Filters out any deleted or preexisting items.
 */
internal object NotDeletedNotPreexisting : Predicate<Remotesync.RemoteSyncItemUpdate> {

    @Throws(Exception::class)
    override fun test(item: Remotesync.RemoteSyncItemUpdate): Boolean {
        // Returns true only when both flags are false; either flag alone rejects the item.
        return !item.itemDeleted && !item.preexists
    }
}

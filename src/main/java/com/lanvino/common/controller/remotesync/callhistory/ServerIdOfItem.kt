package com.lanvino.common.controller.remotesync.callhistory

import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

import kotlin.Unit

/**
 * Maps the completion of the preceding operation to the
 * server ID of the item.
 */
internal class ServerIdOfItem(
        private val item: Remotesync.RemoteSyncItemUpdate
) : Function<Unit, Long> {

    @Throws(Exception::class)
    override fun apply(t: Unit): Long {
        // The server ID is captured at construction, so the Unit input is ignored.
        return item.serverID
    }
}

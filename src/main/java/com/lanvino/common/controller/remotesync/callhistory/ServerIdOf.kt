/*
 * Ignores its Unit input and returns the captured remote item's server id.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

internal class ServerIdOf(private val item: Remotesync.RemoteSyncItem): Function<Unit, Long> {

    override fun apply(it: Unit) = item.serverID
}

/*
 * Passes a connection-state event only when its current state equals 2; every other state value is
 * dropped.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler

import io.reactivex.functions.Predicate

internal object ConnectedStateFilter : Predicate<RemoteSyncEventHandler.OnConnectionState> {

    override fun test(it: RemoteSyncEventHandler.OnConnectionState): Boolean {
        return it.connectionStateEvent.currentState == 2
    }
}

/*
 * Narrows a sync event handler to its connection-state subtype. Any other subtype throws
 * ClassCastException, so inputs must be type-filtered first.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler

import io.reactivex.functions.Function

internal object CastToOnConnectionState : Function<RemoteSyncEventHandler, RemoteSyncEventHandler.OnConnectionState> {

    override fun apply(it: RemoteSyncEventHandler): RemoteSyncEventHandler.OnConnectionState {
        return it as RemoteSyncEventHandler.OnConnectionState
    }
}

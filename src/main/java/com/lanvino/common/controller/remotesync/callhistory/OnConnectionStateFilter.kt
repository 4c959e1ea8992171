/*
 * Passes only connection-state events, so CastToOnConnectionState can cast the survivors without a
 * ClassCastException.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler

import io.reactivex.functions.Predicate

internal object OnConnectionStateFilter : Predicate<RemoteSyncEventHandler> {

    override fun test(it: RemoteSyncEventHandler): Boolean {
        return it is RemoteSyncEventHandler.OnConnectionState
    }
}

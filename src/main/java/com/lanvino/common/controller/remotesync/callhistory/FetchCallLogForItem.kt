package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler
import com.rendator.sdk.pb.Remotesync

import io.reactivex.Maybe
import io.reactivex.functions.Function

/**
 * Retrieves the [CallLogEntity] with an id matching
 * the client ID field of the [Remotesync.RemoteSyncItemUpdate] received
 * from the server.
 */
internal class FetchCallLogForItem(
        val module: RemoteSyncCallLogModule,
        val event: RemoteSyncEventHandler.OnSyncItemsComplete
) : Function<Remotesync.RemoteSyncItemUpdate, Maybe<CallLogEntity>> {

    @Throws(Exception::class)
    override fun apply(item: Remotesync.RemoteSyncItemUpdate): Maybe<CallLogEntity> {
        // The client ID is converted to Long to look up the local row. If no row matches, the
        // Maybe completes empty and nothing is stamped.
        return module.callLogApi.get(item.clientID.toLong())
                .map(SetRevisionAndServerId(this, item))
    }
}

package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.rendator.sdk.pb.Remotesync

import io.reactivex.functions.Function

/**
 * Stores the revision of the completed sync and the server ID
 * of the [item] on the given [CallLogEntity] and returns it.
 */
internal class SetRevisionAndServerId(
        private val owner: FetchCallLogForItem,
        private val item: Remotesync.RemoteSyncItemUpdate
) : Function<CallLogEntity, CallLogEntity> {

    @Throws(Exception::class)
    override fun apply(entity: CallLogEntity): CallLogEntity {
        // The revision is taken from the owner's sync-complete event, so every item of one sync
        // batch gets the same value.
        entity.syncRevision = owner.event.syncItemsCompleteEvent.revision
        entity.serverId = item.serverID
        return entity
    }
}

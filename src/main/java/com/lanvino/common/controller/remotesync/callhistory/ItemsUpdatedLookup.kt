package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler

import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * ApplyReadState and UpdateCallLog read module and event through this instance.
 */
internal class ItemsUpdatedLookup(
        val module: RemoteSyncCallLogModule,
        val event: RemoteSyncEventHandler.OnItemsUpdated
) : Function<Long, Observable<Int>> {

    /**
     * Lookup the updated entry and apply its read status.
     *
     * @param id The server ID of the updated item.
     */
    override fun apply(id: Long): Observable<Int> {
        // Unknown server ids complete empty; with duplicates only the first entry is updated.
        return module.callLogApi.getByServerId(id)
                .filter(NonEmptyCallLogsPredicate)
                .map(FirstCallLogEntity)
                .map(ApplyReadState(this))
                .flatMap(UpdateCallLog(this))
                .toObservable()
    }
}

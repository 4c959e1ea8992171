/*
 * Writes a call log entity back through the module's call log API, reached through the lookup. The
 * update result is adapted to a Maybe of Int, which ItemsUpdatedLookup turns into an Observable.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.Maybe
import io.reactivex.functions.Function

    /**
     * Updates an entity in the database.
     *
     * @property lookup [ItemsUpdatedLookup]
     */
    internal class UpdateCallLog(private val lookup: ItemsUpdatedLookup)
        : Function<CallLogEntity, Maybe<Int>> {

        override fun apply(entity: CallLogEntity): Maybe<Int> {
            return lookup.module.callLogApi.update(entity, false).toMaybe()
        }
    }

package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Creates a local database update request for the
 * given call log entity.
 */
internal class UpdateCallLogLocally(
        private val owner : ResolvePreexistingItem
) : Function<CallLogEntity, Single<Int>> {

    @Throws(Exception::class)
    override fun apply(entity : CallLogEntity) : Single<Int> {
        // The second argument is passed as false. The Single emits the integer result of the
        // update.
        return owner.module.callLogApi.update(entity, false)
    }
}

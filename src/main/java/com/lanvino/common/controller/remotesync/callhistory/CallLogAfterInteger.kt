package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.functions.Function

/**
 * Maps the integer result of the preceding operation
 * to the call log entity.
 */
internal class CallLogAfterInteger(
        private val  entity : CallLogEntity
) : Function<Int, CallLogEntity> {

    @Throws(Exception::class)
    override fun apply(rows: Int): CallLogEntity {
        // The affected-row count is ignored, so the entity is emitted even when zero rows changed.
        return entity
    }
}

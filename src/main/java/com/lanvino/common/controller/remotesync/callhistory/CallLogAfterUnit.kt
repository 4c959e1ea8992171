package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.functions.Function

import kotlin.Unit

/**
 * Maps the completion of the preceding operation to the
 * call log entity, so the entity is emitted to the subscribers.
 */
internal class CallLogAfterUnit(
        private val entity: CallLogEntity
) : Function<Unit, CallLogEntity> {

    @Throws(Exception::class)
    override fun apply(it: Unit): CallLogEntity {
        // The Unit input only signals completion. The entity captured at construction is emitted
        // unchanged.
        return entity
    }
}

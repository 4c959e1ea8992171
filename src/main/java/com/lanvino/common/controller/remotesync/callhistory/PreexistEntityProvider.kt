/*
 * Function that ignores its integer input and always returns the entity it was built with.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.functions.Function

internal class PreexistEntityProvider(private val entity: CallLogEntity) :
    Function<Int, CallLogEntity> {
    override fun apply(it: Int): CallLogEntity {
        return entity
    }
}

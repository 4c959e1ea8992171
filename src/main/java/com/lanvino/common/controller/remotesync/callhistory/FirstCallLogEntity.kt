/*
 * Picks the first entity of a list. An empty list throws NoSuchElementException, so callers filter
 * out empty lists first.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.functions.Function

internal object FirstCallLogEntity : Function<List<CallLogEntity>, CallLogEntity> {

    override fun apply(it: List<CallLogEntity>): CallLogEntity {
        return it.first()
    }
}

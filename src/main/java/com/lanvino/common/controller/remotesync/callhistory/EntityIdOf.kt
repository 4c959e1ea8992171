/*
 * Ignores its integer input and always returns the local id of the captured entity.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.functions.Function

internal class EntityIdOf(private val ent: CallLogEntity)
    : Function<Int, Long> {

    override fun apply(it: Int) = ent.id
}

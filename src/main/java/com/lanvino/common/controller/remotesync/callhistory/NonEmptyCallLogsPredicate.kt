/*
 * Passes a call log list holding at least one entity, which guards FirstCallLogEntity against
 * empty lists.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.functions.Predicate

internal object NonEmptyCallLogsPredicate : Predicate<List<CallLogEntity>> {

    override fun test(it: List<CallLogEntity>): Boolean {
        return it.any()
    }
}

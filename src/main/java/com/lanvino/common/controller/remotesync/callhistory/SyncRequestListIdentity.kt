/*
 * Returns its list of sync requests unchanged, as the same instance, for places where RxJava needs
 * a mapping function.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.remotesync.SyncRequest

import io.reactivex.functions.Function

internal object SyncRequestListIdentity : Function<List<SyncRequest>, List<SyncRequest>> {

    override fun apply(it: List<SyncRequest>): List<SyncRequest> {
        return it
    }
}

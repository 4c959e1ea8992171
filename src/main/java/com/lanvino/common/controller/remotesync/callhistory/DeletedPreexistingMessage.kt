/*
 * Builds a log message from a call log entity, reading only its server ID, for use as a mapping
 * step in an RxJava chain.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.functions.Function

internal object DeletedPreexistingMessage : Function<CallLogEntity, String> {

    @Throws(Exception::class)
    override fun apply(entity: CallLogEntity): String {
        return "Successfully deleted locally created preexisting item with server id " +
                "${entity.serverId} as it is already received."
    }
}

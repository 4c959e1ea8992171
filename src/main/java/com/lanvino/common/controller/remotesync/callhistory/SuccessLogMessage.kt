/*
 * Formats a log message from a call log entity, reading its server ID and reporting its local id
 * as the client id.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.functions.Function

internal object SuccessLogMessage : Function<CallLogEntity, String> {

    @Throws(Exception::class)
    override fun apply(entity: CallLogEntity): String {
        return "Successfully updated locally generated call log with server id: " +
                "${entity.serverId} and client id : ${entity.id}"
    }
}

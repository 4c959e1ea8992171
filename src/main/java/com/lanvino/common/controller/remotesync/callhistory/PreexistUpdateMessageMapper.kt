/*
 * Builds a success message from a call log entity, putting its server id first and its local id
 * second.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.functions.Function

internal object PreexistUpdateMessageMapper : Function<CallLogEntity, String> {
    override fun apply(it: CallLogEntity): String {
        return "Successfully updated locally created preexisting call log with server id: " + it.serverId +
                " and client id: " + it.id
    }
}

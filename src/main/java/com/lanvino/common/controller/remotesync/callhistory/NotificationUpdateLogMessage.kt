/*
 * Formats a call log id into an update log message; for example, 7 yields "Updated call log with
 * id: 7.".
 */
package com.lanvino.common.controller.remotesync.callhistory

import io.reactivex.functions.Function

internal object NotificationUpdateLogMessage : Function<Long, String> {

    @Throws(Exception::class)
    override fun apply(id: Long): String {
        return "Updated call log with id: $id."
    }
}

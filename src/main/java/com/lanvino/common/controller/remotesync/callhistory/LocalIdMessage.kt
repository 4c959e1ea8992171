/*
 * Formats a log line giving the local id of a newly added call log.
 */
package com.lanvino.common.controller.remotesync.callhistory

import io.reactivex.functions.Function

internal object LocalIdMessage: Function<Long, String> {

    override fun apply(it: Long): String {
        return "Added call log to database. Local id: $it"
    }
}

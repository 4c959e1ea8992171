/*
 * Formats a log line reporting the server id of a deleted call log.
 */
package com.lanvino.common.controller.remotesync.callhistory

import io.reactivex.functions.Function

internal object DeletedMessage : Function<Long, String> {

    override fun apply(it: Long): String {
        return "Deleted call log with server id: $it."
    }
}

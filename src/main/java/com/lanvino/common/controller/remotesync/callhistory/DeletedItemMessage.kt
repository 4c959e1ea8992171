/*
 * Maps a server ID to a deletion log message; for example, 42 yields "Successfully deleted item
 * with serverId: 42 from database".
 */
package com.lanvino.common.controller.remotesync.callhistory

import io.reactivex.functions.Function

internal object DeletedItemMessage : Function<Long, String> {

    @Throws(Exception::class)
    override fun apply(serverId: Long): String {
        return "Successfully deleted item with serverId: $serverId from database"
    }
}

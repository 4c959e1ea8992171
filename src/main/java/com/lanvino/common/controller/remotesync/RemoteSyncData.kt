/*
 * Holds the sync data for one key. Its type and password start unset, and its state starts at
 * None.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.settings.branding.EAccountType

data class RemoteSyncData(var key: RemoteSyncKey)
{
    /**
     * Reading this before it is assigned throws.
     */
    lateinit var accountType: EAccountType
    lateinit var password: String
    var accountSyncString: MutableSet<String> = LinkedHashSet()
    var state: ERemoteSyncState = ERemoteSyncState.None
}

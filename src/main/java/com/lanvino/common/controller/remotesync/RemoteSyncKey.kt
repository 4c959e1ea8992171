package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * Names one connection: the account type it serves and its server (WebSocket URL).
 */
data class RemoteSyncKey(val accountType: EAccountType, val server: String)

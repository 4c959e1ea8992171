/*
 * Pairs a remote sync key with its password.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.lanvino.common.controller.remotesync.RemoteSyncKey

data class RemoteSyncLoginData(val key: RemoteSyncKey, val password: String)

/*
 * Bundles WebSocket settings, client device info, password and account list into one value with
 * data-class equality and copy.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.pb.Remotesync
import com.rendator.sdk.pb.WebSocketSettings

data class ConnectionSettings(
    val webSocketSettings: WebSocketSettings,
    val deviceInfo: Remotesync.ClientDeviceInfo,
    val password: String,
    val accounts: List<String>
)

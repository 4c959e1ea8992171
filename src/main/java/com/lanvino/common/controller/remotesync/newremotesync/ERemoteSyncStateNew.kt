/*
 * Enumerates remote sync connection states, with Failed kept separate from Disconnected.
 */
package com.lanvino.common.controller.remotesync.newremotesync

enum class ERemoteSyncStateNew {
    Connecting,
    Connected,
    Disconnected,
    Failed
}

package com.lanvino.common.controller.remotesync

/**
 * A connection's state as the app tracks it; None until the first connect.
 */
enum class ERemoteSyncState {
    None,
    Connecting,
    Connected,
    Disconnected,
    Failed
}

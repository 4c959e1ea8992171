package com.lanvino.common.controller.remotedebug

import com.lanvino.common.util.SyncObservableDelegate

/** Passes the remote-debug (HDA) connection's status messages to its observers. */
class RemoteDebugController {

    val observable = SyncObservableDelegate<IRemoteDebugCtrlObserver>()

    fun onStatusMessage(message: RemoteDebugStatusMessage, status: EHdaConnectionStatus) =
            observable.notifyObservers { it.onStatusChanged(message, status) }
}

interface IRemoteDebugCtrlObserver {
    fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus)
}

/** A status message of the connection; [notifBar] asks for the status-bar notification. */
class RemoteDebugStatusMessage(val category: ECategory, val notifBar: Boolean) {
    enum class ECategory { REMOTE_DEBUG }
}

enum class EHdaConnectionStatus { Disconnected, Connected }

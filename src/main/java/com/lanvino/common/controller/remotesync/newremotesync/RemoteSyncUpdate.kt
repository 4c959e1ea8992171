/*
 * Wraps remote sync SDK event messages in one sealed type so callers can branch on the kind of
 * event. The connection-state case also converts the SDK's integer states into ERemoteSyncStateNew
 * values when it is built.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.lanvino.common.util.CrashInDebug
import com.rendator.sdk.pb.Remotesync

//Domain wrappers for remote sync SDK events
sealed class RemoteSyncUpdate {
    class TimestampDelta(val event: Remotesync.RemoteSyncEvents.TimestampDeltaEvent) : RemoteSyncUpdate()

    class NotificationUpdate(val event: Remotesync.RemoteSyncEvents.NotificationUpdateEvent) : RemoteSyncUpdate()

    class ConnectionStateUpdate(val event: Remotesync.RemoteSyncEvents.ConnectionStateEvent) : RemoteSyncUpdate() {
        val domainPreviousState: ERemoteSyncStateNew
        val domainCurrentState: ERemoteSyncStateNew

        init {
            domainPreviousState = parseSdkState(event.previousState)
            domainCurrentState = parseSdkState(event.currentState)
        }

        /**
         * The values 0 to 3 map to Disconnected, Connecting, Connected and Failed. Any other
         * number is reported through CrashInDebug and treated as Failed, so an unknown state never
         * counts as connected.
         */
        private fun parseSdkState(state: Int): ERemoteSyncStateNew {
            return when (state) {
                0 -> ERemoteSyncStateNew.Disconnected
                1 -> ERemoteSyncStateNew.Connecting
                2 -> ERemoteSyncStateNew.Connected
                3 -> ERemoteSyncStateNew.Failed
                else -> {
                    CrashInDebug.with("ConnectionStateUpdate event", "Unknown sdk connection state")
                    ERemoteSyncStateNew.Failed
                }
            }
        }
    }

    class ItemsUpdated(val event: Remotesync.RemoteSyncEvents.ItemsUpdatedEvent) : RemoteSyncUpdate()
}

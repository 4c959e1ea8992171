/*
 * The remote-sync channel's states, each mapped to a common registration state by getState. There
 * is no disconnecting state, and a failed connection reads as Unregistered, as Disconnected does.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

enum class ERemoteSyncRegistrationState(private val common: ERegistrationState) : IRegistrationChannelState {
    Disconnected(ERegistrationState.Unregistered),
    Connecting(ERegistrationState.Registering),
    Connected(ERegistrationState.Registered),
    ConnectionFailed(ERegistrationState.Unregistered);

    override fun getState() = common
}

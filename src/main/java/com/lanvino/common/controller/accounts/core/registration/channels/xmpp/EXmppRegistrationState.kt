/*
 * XMPP connection states, one for each SDK account status, each mapped to a common state.
 * ConnectionFailed maps to Unregistered, as Disconnected does.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

enum class EXmppRegistrationState(private val common: ERegistrationState) : IRegistrationChannelState {
    Disconnected(ERegistrationState.Unregistered),
    Connecting(ERegistrationState.Registering),
    Connected(ERegistrationState.Registered),
    Disconnecting(ERegistrationState.Unregistering),
    ConnectionFailed(ERegistrationState.Unregistered);

    override fun getState() = common
}

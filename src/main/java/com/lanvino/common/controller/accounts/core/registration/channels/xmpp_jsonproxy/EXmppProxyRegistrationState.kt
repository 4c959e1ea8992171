/*
 * The XMPP JSON-proxy channel's states, each mapped to a common registration state. As with remote
 * sync, there is no disconnecting state, and ConnectionFailed reads as Unregistered.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

/** The XMPP JSON-proxy channel's states; no such channel runs yet. */
enum class EXmppProxyRegistrationState(private val common: ERegistrationState) : IRegistrationChannelState {
    Disconnected(ERegistrationState.Unregistered),
    Connecting(ERegistrationState.Registering),
    Connected(ERegistrationState.Registered),
    ConnectionFailed(ERegistrationState.Unregistered);

    override fun getState() = common
}

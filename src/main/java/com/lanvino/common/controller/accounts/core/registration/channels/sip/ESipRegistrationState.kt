/*
 * SIP registration states, one for each SDK account status, each mapped to a common state.
 * RegistrationFailed maps to Unregistered, so a failed channel counts as signed out.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

enum class ESipRegistrationState(private val common: ERegistrationState) : IRegistrationChannelState {
    Unregistered(ERegistrationState.Unregistered),
    Registering(ERegistrationState.Registering),
    Registered(ERegistrationState.Registered),
    Unregistering(ERegistrationState.Unregistering),
    RegistrationFailed(ERegistrationState.Unregistered);

    override fun getState() = common
}

package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState

/** Told each registration state change of an account and of its channels, on the registration thread. */
interface IAccountsStateObserver {
    fun onStateChanged(account: Account, state: ERegistrationState)
    fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState)
}

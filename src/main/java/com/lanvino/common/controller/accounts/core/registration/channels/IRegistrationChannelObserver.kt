package com.lanvino.common.controller.accounts.core.registration.channels

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext

/** Told each state a channel enters, on the channel's action thread. */
fun interface IRegistrationChannelObserver {
    fun onChannelStateChanged(channel: AbstractRegistrationChannel, state: IRegistrationChannelState,
                              error: IRegistrationChannelError?, requestContext: RegistrationRequestContext)
}

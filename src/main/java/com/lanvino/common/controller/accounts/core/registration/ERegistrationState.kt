package com.lanvino.common.controller.accounts.core.registration

/** An account's or a channel's registration state, the same for every kind of channel. */
enum class ERegistrationState {
    Registered,
    Registering,
    Unregistered,
    Unregistering
}

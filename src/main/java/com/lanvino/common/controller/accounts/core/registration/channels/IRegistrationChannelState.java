package com.lanvino.common.controller.accounts.core.registration.channels;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;

/** A channel's own state; getState() gives its common meaning. */
public interface IRegistrationChannelState {
    ERegistrationState getState();
}

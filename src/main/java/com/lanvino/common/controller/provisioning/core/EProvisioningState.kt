package com.lanvino.common.controller.provisioning.core

/** The provisioning login state; its name is kept in ESetting.ProvisioningState. */
enum class EProvisioningState {
    LoggedOut,
    LoggingIn,
    LoggedIn
}

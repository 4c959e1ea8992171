/*
 * The plain value form of a channel error, built for SDK failures and timeouts.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

data class RegistrationChannelError(
        override val channel: ERegistrationChannel,
        override val code: Int,
        override val message: String) : IRegistrationChannelError

/*
 * An error a channel reports: its channel, a code and text.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

interface IRegistrationChannelError {
    val channel: ERegistrationChannel
    val code: Int
    val message: String
}

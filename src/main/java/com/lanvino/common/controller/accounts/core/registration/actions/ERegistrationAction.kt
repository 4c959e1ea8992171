/*
 * The kinds of step a channel runs, each handled by one handler.
 */
package com.lanvino.common.controller.accounts.core.registration.actions

enum class ERegistrationAction {
    Create,
    Delete,
    Register,
    Unregister,
    StateChange
}

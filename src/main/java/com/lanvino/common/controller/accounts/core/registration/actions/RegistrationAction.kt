package com.lanvino.common.controller.accounts.core.registration.actions

import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext

/** One step a channel takes on its action thread; [action] picks the channel's handler. */
open class RegistrationAction(val action: ERegistrationAction, val requestContext: RegistrationRequestContext)

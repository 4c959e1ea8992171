package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationsHandler

/** Shutdown step of the notifications handler. */
internal object NotificationsHandlerShutdown : (NotificationsHandler) -> Unit {
    override fun invoke(handler: NotificationsHandler) = handler.destroy()
}

/*
 * Notification action that calls showDialogRequested() on whichever IShowDialog observer it is
 * executed for.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.IShowDialog
import com.lanvino.common.util.INotificationAction

object RequestToShowPopupAction : INotificationAction<IShowDialog> {
    override fun execute(observer: IShowDialog) = observer.showDialogRequested()
}

package com.lanvino.common.controller.notifications

class NotificationParams {

    /** What a posted notification is; some helpers use the ordinal as the notification id. */
    enum class ENotificationType {
        IncomingCall,
        IncomingCallSilent,
        IncomingCallWithoutHeadsUp,
        IncomingCallSilentWithoutHeadsUp,
        XmppSubscRequest,
        CallReminder,
        RemoteDebug,
        VoiceMail,
        MissedCall,
        Mention,
        InCall,
        Message,
        ChatRoom,
        FileTransfer
    }
}

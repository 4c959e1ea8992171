package com.lanvino.common.notification

/** Fixed ids, above the call-reminder range (0..1022) and the enum ordinals used as ids. */
object NotificationId {
    val buddyRequest = 1100
    val voiceMail = 1101
    val status = 1102
    val inCall = 1103
}

package com.lanvino.common.controller.settings.branding

/** The kind of service an account signs in to. */
enum class EAccountType {
    Sip,
    Xmpp,
    SmsApi
}

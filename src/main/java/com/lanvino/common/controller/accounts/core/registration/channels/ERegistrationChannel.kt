/*
 * Names each kind of registration channel an account can use.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

enum class ERegistrationChannel {
    Sip,
    Xmpp,
    XmppProxy,
    RemoteSync
}

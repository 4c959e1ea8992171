package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.settings.branding.EAccountType
import com.rendator.sdk.XmppAccount

object AccountsFilter {

    @JvmField
    val ALL = IAccountsFilter { true }

    @JvmField
    val SIP = IAccountsFilter { it.type == EAccountType.Sip }

    @JvmField
    val XMPP = IAccountsFilter { it.type == EAccountType.Xmpp }

    /** The account of [type] whose identifier is [userAtDomain], a port after the domain ignored. */
    @JvmStatic
    fun USER_AT_DOMAIN(userAtDomain: String, type: EAccountType): IAccountsFilter {
        val colon = userAtDomain.lastIndexOf(':')
        val identifier = if (colon > userAtDomain.lastIndexOf('@')) userAtDomain.substring(0, colon) else userAtDomain
        return IAccountsFilter { it.type == type && it.identifier == identifier }
    }

    /** The account whose XMPP channel signs in through [xmppAccount]. */
    @JvmStatic
    fun FROM_SDK_XMPP_ACCOUNT(xmppAccount: XmppAccount) = IAccountsFilter { it.sdkXmppAccount === xmppAccount }
}

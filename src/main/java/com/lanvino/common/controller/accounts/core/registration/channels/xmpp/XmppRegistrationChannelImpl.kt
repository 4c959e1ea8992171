/*
 * Connects the SDK's XmppAccount to the shared channel logic in the same way as the SIP channel.
 * Status events become EXmppRegistrationState values, passed to statusChanged with the SDK's error
 * code and text. enable and disable configure the account and switch it on and off. A sign-in
 * timeout reports code 1 under the Xmpp channel.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import android.content.Context
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractSdkAccountChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.settings.EAccountSetting
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.handler.XmppAccountHandler
import com.rendator.sdk.pb.Xmppaccount

/** Signs the account in to its XMPP server through the SDK's XmppAccount. */
class XmppRegistrationChannelImpl(context: Context, sipPhoneAndroid: SipPhoneAndroid, accountData: AccountData,
                                  observer: IRegistrationChannelObserver, id: String)
    : AbstractSdkAccountChannel(context, sipPhoneAndroid, accountData, observer, id, EXmppRegistrationState.Disconnected,
        EXmppRegistrationState.Connecting, EXmppRegistrationState.Disconnecting, EXmppRegistrationState.ConnectionFailed,
        RegistrationChannelError(ERegistrationChannel.Xmpp, 1, "Internal timeout, sign-in is taking too long.")) {

    /**
     * Public, unlike sipAccount, and created along with the channel.
     */
    val xmppAccount = XmppAccount(sipPhoneAndroid, object : XmppAccountHandler() {
        override fun onAccountStatusChanged(account: XmppAccount, event: Xmppaccount.XmppAccountEvents.XmppAccountStatusChangedEvent) {
            // Failure becomes ConnectionFailed, the only state for which the base class builds an
            // error from errorCode and errorText.
            statusChanged(when (event.accountStatus) {
                Xmppaccount.AccountStatus.Disconnected -> EXmppRegistrationState.Disconnected
                Xmppaccount.AccountStatus.Connecting -> EXmppRegistrationState.Connecting
                Xmppaccount.AccountStatus.Connected -> EXmppRegistrationState.Connected
                Xmppaccount.AccountStatus.Disconnecting -> EXmppRegistrationState.Disconnecting
                Xmppaccount.AccountStatus.Failure -> EXmppRegistrationState.ConnectionFailed
            }, event.errorCode, event.errorText)
        }
    })

    /**
     * Errors built for failures are tagged with the Xmpp channel.
     */
    override fun getChannel() = ERegistrationChannel.Xmpp

    /**
     * Each sign-in configures the user name, password and domain afresh before calling Enable.
     */
    override fun enable(accountData: AccountData) {
        xmppAccount.ConfigureSettings(Xmppaccount.XmppAccountSettings().apply {
            username = accountData.getStr(EAccountSetting.UserName)
            password = accountData.getStr(EAccountSetting.Password)
            domain = accountData.getStr(EAccountSetting.Domain)
        })
        xmppAccount.Enable()
    }

    /**
     * Only calls Disable; the next enable configures the settings again.
     */
    override fun disable() = xmppAccount.Disable()
}

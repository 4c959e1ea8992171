/*
 * Connects the SDK's SipAccount to the shared channel logic. Account status events become
 * ESipRegistrationState values, passed to statusChanged with the SIP response code and text.
 * enable and disable configure the account and switch it on and off. Message-waiting events update
 * the voicemail settings of the stored account whose data is this channel's. A sign-in timeout
 * reports code 408 under the Sip channel.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip

import android.content.Context
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractSdkAccountChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.settings.EAccountSetting
import com.rendator.sdk.SipAccount
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.handler.SipAccountHandler
import com.rendator.sdk.pb.Sipaccount

/** Registers the account with its SIP registrar through the SDK's SipAccount. */
class SipRegistrationChannelImpl(context: Context, sipPhoneAndroid: SipPhoneAndroid, private val accountData: AccountData,
                                 observer: IRegistrationChannelObserver, id: String)
    : AbstractSdkAccountChannel(context, sipPhoneAndroid, accountData, observer, id, ESipRegistrationState.Unregistered,
        ESipRegistrationState.Registering, ESipRegistrationState.Unregistering, ESipRegistrationState.RegistrationFailed,
        RegistrationChannelError(ERegistrationChannel.Sip, 408, "Registration timed out")) {

    /**
     * Built once for each channel. Status events go through statusChanged, which queues them onto
     * the action thread.
     */
    private val sipAccount = SipAccount(sipPhoneAndroid, object : SipAccountHandler() {
        override fun onAccountStatusChanged(account: SipAccount, event: Sipaccount.SipAccountEvents.AccountStatusChangedEvent) {
            // Failure becomes RegistrationFailed, the failed state that gets an error. For
            // example, a 403 response gives an error with code 403 and the response text.
            statusChanged(when (event.accountStatus) {
                Sipaccount.AccountStatus.Unregistered -> ESipRegistrationState.Unregistered
                Sipaccount.AccountStatus.Registering -> ESipRegistrationState.Registering
                Sipaccount.AccountStatus.Registered -> ESipRegistrationState.Registered
                Sipaccount.AccountStatus.Unregistering -> ESipRegistrationState.Unregistering
                Sipaccount.AccountStatus.Failure -> ESipRegistrationState.RegistrationFailed
            }, event.signalingStatusCode, event.signalingResponseText)
        }

        /** Stores the voicemail server's message summary in the account, for the MWI count. */
        override fun onMessageWaiting(account: SipAccount, event: Sipaccount.SipAccountEvents.MessageWaitingEvent) {
            val accounts = Accounts.get(context)
            // The account is matched by identity with this channel's AccountData, not by equality;
            // when none matches, the event is dropped.
            accounts.accounts.firstOrNull { it.data === accountData }?.let {
                // Stores the new-message count and a yes or no flag for whether any message is
                // waiting.
                accounts.updateAccount(it, mapOf(EAccountSetting.NewVMCount to event.newMessages,
                        EAccountSetting.MwiWaitingMsg to if (event.messagesWaiting) "yes" else "no"))
            }
        }
    })

    /**
     * Errors that the base class builds for failures are tagged with the Sip channel.
     */
    override fun getChannel() = ERegistrationChannel.Sip

    /**
     * Each sign-in reads all three settings afresh from the given account data and configures them
     * before calling Enable.
     */
    override fun enable(accountData: AccountData) {
        sipAccount.ConfigureSettings(Sipaccount.SipAccountSettings().apply {
            username = accountData.getStr(EAccountSetting.UserName)
            password = accountData.getStr(EAccountSetting.Password)
            domain = accountData.getStr(EAccountSetting.Domain)
        })
        sipAccount.Enable()
    }

    /**
     * Only calls Disable; the settings are not cleared here.
     */
    override fun disable() = sipAccount.Disable()
}

package com.lanvino.common.controller.accounts.core.registration.channels.sip

import android.content.Context
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.util.CrashInDebug
import com.rendator.sdk.SipAccount
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.handler.SipAccountHandler
import com.rendator.sdk.pb.Sipaccount
import java.util.EnumSet

/** Registers the account with its SIP registrar through the SDK's SipAccount. */
class SipRegistrationChannelImpl(context: Context, sipPhoneAndroid: SipPhoneAndroid, private val accountData: AccountData,
                                 observer: IRegistrationChannelObserver, id: String)
    : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

    private val sipAccount = SipAccount(sipPhoneAndroid, object : SipAccountHandler() {
        override fun onAccountStatusChanged(account: SipAccount, event: Sipaccount.SipAccountEvents.AccountStatusChangedEvent) {
            putOnThread(StatusChanged(event))
        }

        /** Stores the voicemail server's message summary in the account, for the MWI count. */
        override fun onMessageWaiting(account: SipAccount, event: Sipaccount.SipAccountEvents.MessageWaitingEvent) {
            val accounts = Accounts.get(context)
            accounts.accounts.firstOrNull { it.data === accountData }?.let {
                accounts.updateAccount(it, mapOf(EAccountSetting.NewVMCount to event.newMessages,
                        EAccountSetting.MwiWaitingMsg to if (event.messagesWaiting) "yes" else "no"))
            }
        }
    })

    init {
        mState = ESipRegistrationState.Unregistered
    }

    override fun getChannel() = ERegistrationChannel.Sip

    override fun getAccountSettings(): Set<EAccountSetting> = EnumSet.of(EAccountSetting.UserName, EAccountSetting.Password, EAccountSetting.Domain)

    override fun getGlobalSettings(): Set<ESetting> = EnumSet.noneOf(ESetting::class.java)

    override fun createAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "createAction - origin: ${action.requestContext.origin.name}")
    }

    override fun deleteAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "deleteAction - origin: ${action.requestContext.origin.name}")
        if (state != ESipRegistrationState.Unregistered) {
            setState(ESipRegistrationState.Unregistered, null, action.requestContext)
        }
    }

    override fun registerAction(action: RegistrationAction) {
        setState(ESipRegistrationState.Registering, null, action.requestContext)
        sipAccount.ConfigureSettings(Sipaccount.SipAccountSettings().apply {
            username = accountData.getStr(EAccountSetting.UserName)
            password = accountData.getStr(EAccountSetting.Password)
            domain = accountData.getStr(EAccountSetting.Domain)
        })
        sipAccount.Enable()
    }

    override fun unregisterAction(action: RegistrationAction) {
        if (state.state == ERegistrationState.Unregistered) return
        setState(ESipRegistrationState.Unregistering, null, action.requestContext)
        sipAccount.Disable()
    }

    override fun stateChangeAction(action: RegistrationAction) {
        val event = (action as StatusChanged).event
        val newState = when (event.accountStatus) {
            Sipaccount.AccountStatus.Unregistered -> ESipRegistrationState.Unregistered
            Sipaccount.AccountStatus.Registering -> ESipRegistrationState.Registering
            Sipaccount.AccountStatus.Registered -> ESipRegistrationState.Registered
            Sipaccount.AccountStatus.Unregistering -> ESipRegistrationState.Unregistering
            Sipaccount.AccountStatus.Failure -> ESipRegistrationState.RegistrationFailed
        }
        if (newState == state) return
        val error = if (newState == ESipRegistrationState.RegistrationFailed)
            RegistrationChannelError(channel, event.signalingStatusCode, event.signalingResponseText) else null
        setState(newState, error, action.requestContext)
    }

    override fun stateChangeTimeout() {
        val context = RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout"))
        when (state) {
            ESipRegistrationState.Registering -> setState(ESipRegistrationState.RegistrationFailed,
                    RegistrationChannelError(channel, 408, "Registration timed out"), context)
            ESipRegistrationState.Unregistering -> setState(ESipRegistrationState.Unregistered, null, context)
            else -> CrashInDebug.with(TAG, "Unexpected timeout in state $state")
        }
    }

    private class StatusChanged(val event: Sipaccount.SipAccountEvents.AccountStatusChangedEvent) : RegistrationAction(
            ERegistrationAction.StateChange, RegistrationRequestContext(RegistrationRequestContext.Origin("SDK account status")))

    companion object {
        private const val TAG = "SipRegistrationChannelImpl"
    }
}

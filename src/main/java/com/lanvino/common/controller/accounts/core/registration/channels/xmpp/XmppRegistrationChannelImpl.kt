package com.lanvino.common.controller.accounts.core.registration.channels.xmpp

import android.content.Context
import com.lanvino.common.controller.accounts.core.AccountData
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
import com.rendator.sdk.XmppAccount
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.handler.XmppAccountHandler
import com.rendator.sdk.pb.Xmppaccount
import java.util.EnumSet

/** Signs the account in to its XMPP server through the SDK's XmppAccount. */
class XmppRegistrationChannelImpl(context: Context, sipPhoneAndroid: SipPhoneAndroid, private val accountData: AccountData,
                                  observer: IRegistrationChannelObserver, id: String)
    : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

    val xmppAccount = XmppAccount(sipPhoneAndroid, object : XmppAccountHandler() {
        override fun onAccountStatusChanged(account: XmppAccount, event: Xmppaccount.XmppAccountEvents.XmppAccountStatusChangedEvent) {
            putOnThread(StatusChanged(event))
        }
    })

    init {
        mState = EXmppRegistrationState.Disconnected
    }

    override fun getChannel() = ERegistrationChannel.Xmpp

    override fun getAccountSettings(): Set<EAccountSetting> = EnumSet.of(EAccountSetting.UserName, EAccountSetting.Password, EAccountSetting.Domain)

    override fun getGlobalSettings(): Set<ESetting> = EnumSet.noneOf(ESetting::class.java)

    override fun createAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "createAction - origin: ${action.requestContext.origin.name}")
    }

    override fun deleteAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "deleteAction - origin: ${action.requestContext.origin.name}")
        if (state != EXmppRegistrationState.Disconnected) {
            setState(EXmppRegistrationState.Disconnected, null, action.requestContext)
        }
    }

    override fun registerAction(action: RegistrationAction) {
        setState(EXmppRegistrationState.Connecting, null, action.requestContext)
        xmppAccount.ConfigureSettings(Xmppaccount.XmppAccountSettings().apply {
            username = accountData.getStr(EAccountSetting.UserName)
            password = accountData.getStr(EAccountSetting.Password)
            domain = accountData.getStr(EAccountSetting.Domain)
        })
        xmppAccount.Enable()
    }

    override fun unregisterAction(action: RegistrationAction) {
        if (state.state == ERegistrationState.Unregistered) return
        setState(EXmppRegistrationState.Disconnecting, null, action.requestContext)
        xmppAccount.Disable()
    }

    override fun stateChangeAction(action: RegistrationAction) {
        val event = (action as StatusChanged).event
        val newState = when (event.accountStatus) {
            Xmppaccount.AccountStatus.Disconnected -> EXmppRegistrationState.Disconnected
            Xmppaccount.AccountStatus.Connecting -> EXmppRegistrationState.Connecting
            Xmppaccount.AccountStatus.Connected -> EXmppRegistrationState.Connected
            Xmppaccount.AccountStatus.Disconnecting -> EXmppRegistrationState.Disconnecting
            Xmppaccount.AccountStatus.Failure -> EXmppRegistrationState.ConnectionFailed
        }
        if (newState == state) return
        val error = if (newState == EXmppRegistrationState.ConnectionFailed)
            RegistrationChannelError(channel, event.errorCode, event.errorText) else null
        setState(newState, error, action.requestContext)
    }

    override fun stateChangeTimeout() {
        val context = RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout"))
        when (state) {
            EXmppRegistrationState.Connecting -> setState(EXmppRegistrationState.ConnectionFailed,
                    RegistrationChannelError(channel, 1, "Internal timeout, sign-in is taking too long."), context)
            EXmppRegistrationState.Disconnecting -> setState(EXmppRegistrationState.Disconnected, null, context)
            else -> CrashInDebug.with(TAG, "Unexpected timeout in state $state")
        }
    }

    private class StatusChanged(val event: Xmppaccount.XmppAccountEvents.XmppAccountStatusChangedEvent) : RegistrationAction(
            ERegistrationAction.StateChange, RegistrationRequestContext(RegistrationRequestContext.Origin("SDK account status")))

    companion object {
        private const val TAG = "XmppRegistrationChannelImpl"
    }
}

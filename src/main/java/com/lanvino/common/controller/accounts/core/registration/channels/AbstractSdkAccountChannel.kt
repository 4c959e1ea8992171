/*
 * Drives a registration channel for one SDK account through the subclass's state objects. Register
 * and unregister actions first set goingOn or goingOff and then call enable or disable. The SDK's
 * status comes back through statusChanged, which only queues a StatusChanged action.
 * stateChangeAction later applies that action and attaches an error only for the failed state.
 * States are compared with ==, so a subclass must report the same objects it passed to the
 * constructor.
 */
package com.lanvino.common.controller.accounts.core.registration.channels

import android.content.Context
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.util.CrashInDebug
import com.rendator.sdk.android.SipPhoneAndroid
import java.util.EnumSet

/**
 * A channel that signs in through one SDK account object (SIP or XMPP) configured from the account's user name,
 * password and domain. The subclass names its five states, enables and disables the SDK account and reports the
 * SDK's status through [statusChanged].
 */
abstract class AbstractSdkAccountChannel(context: Context, sipPhoneAndroid: SipPhoneAndroid, accountData: AccountData,
                                         observer: IRegistrationChannelObserver, id: String,
                                         private val off: IRegistrationChannelState, private val goingOn: IRegistrationChannelState,
                                         private val goingOff: IRegistrationChannelState, private val failed: IRegistrationChannelState,
                                         private val timeoutError: RegistrationChannelError)
    : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

    /**
     * The channel starts in the subclass's off state. The field is set directly, not through
     * setState.
     */
    init {
        mState = off
    }

    /** Configures the SDK account from [AccountData] and enables it. */
    protected abstract fun enable(accountData: AccountData)

    /**
     * Called by unregisterAction after the state has moved to goingOff.
     */
    protected abstract fun disable()

    /**
     * Only these three account settings concern the channel.
     */
    override fun getAccountSettings(): Set<EAccountSetting> = EnumSet.of(EAccountSetting.UserName, EAccountSetting.Password, EAccountSetting.Domain)

    /**
     * No global setting concerns the channel; the set is empty rather than null.
     */
    override fun getGlobalSettings(): Set<ESetting> = EnumSet.noneOf(ESetting::class.java)

    /**
     * Creating the channel only logs; the SDK account is first configured in registerAction.
     */
    override fun createAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "createAction - origin: ${action.requestContext.origin.name}")
    }

    /**
     * Deleting moves straight to off without calling disable, and it changes nothing when the
     * channel is already off.
     */
    override fun deleteAction(action: RegistrationAction) {
        AccountsLog.d(TAG, "deleteAction - origin: ${action.requestContext.origin.name}")
        if (state != off) {
            setState(off, null, action.requestContext)
        }
    }

    /**
     * Enters goingOn first, then hands the stored account data to enable; nothing stops this when
     * the channel is already on.
     */
    override fun registerAction(action: RegistrationAction) {
        setState(goingOn, null, action.requestContext)
        enable(mAccountData)
    }

    override fun unregisterAction(action: RegistrationAction) {
        // Both off and failed mean Unregistered in the channels here, so in either state an
        // unregister does nothing and disable is not called.
        if (state.state == ERegistrationState.Unregistered) return
        setState(goingOff, null, action.requestContext)
        disable()
    }

    /** Called from the SDK's thread: queues the new state, with the SDK's error code and text for [failed]. */
    protected fun statusChanged(newState: IRegistrationChannelState, errorCode: Int, errorText: String) {
        // Queues the event for stateChangeAction, which applies it through setState.
        putOnThread(StatusChanged(newState, errorCode, errorText))
    }

    override fun stateChangeAction(action: RegistrationAction) {
        val event = action as StatusChanged
        // A status equal to the current state is dropped without calling setState.
        if (event.newState == state) return
        // Only the failed state gets an error, built under this channel's type. For example, a SIP
        // failure with code 403 gives RegistrationChannelError(Sip, 403, text).
        val error = if (event.newState == failed) RegistrationChannelError(channel, event.errorCode, event.errorText) else null
        setState(event.newState, error, action.requestContext)
    }

    override fun stateChangeTimeout() {
        // No request lies behind a timeout, so it gets its own origin.
        val context = RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout"))
        when (state) {
            // A timed-out sign-in fails with the subclass's timeoutError. A timed-out sign-out
            // counts as done and goes to off without waiting for the SDK.
            goingOn -> setState(failed, timeoutError, context)
            goingOff -> setState(off, null, context)
            else -> CrashInDebug.with(TAG, "Unexpected timeout in state $state")
        }
    }

    /**
     * Every instance carries the same SDK origin, whatever request started the sign-in.
     */
    private class StatusChanged(val newState: IRegistrationChannelState, val errorCode: Int, val errorText: String) : RegistrationAction(
            ERegistrationAction.StateChange, RegistrationRequestContext(RegistrationRequestContext.Origin("SDK account status")))

    companion object {
        private const val TAG = "AbstractSdkAccountChannel"
    }
}

/*
 * Registers an account on the remote sync channel and keeps the channel's state in line with the
 * SDK's remote sync connection. registerAction builds a RemoteSyncData from the account's server,
 * password and type, then has the messages module create and connect the sync. It then subscribes
 * to that data's connection-state events. Each event is wrapped as a StateChange action and passed
 * to putOnThread, ending in stateChangeAction, which maps the SDK's integer state onto
 * ERemoteSyncRegistrationState. Unregister and delete force Disconnected, and a state-change
 * timeout turns a stuck Connecting into ConnectionFailed.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync

import android.content.Context

import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.remotesync.RemoteSyncData
import com.lanvino.common.controller.remotesync.RemoteSyncKey
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler
import com.lanvino.common.controller.remotesync.messaging.RemoteSyncMessagesModule
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.android.SipPhoneAndroid

import io.reactivex.disposables.Disposable

import java.util.EnumSet

/**
 * The context, phone, account, observer and id go to AbstractRegistrationChannel; settings and the
 * messages module are kept for the register and unregister paths.
 */
class RemoteSyncRegistrationChannelImpl constructor(context: Context, private val sipPhoneAndroid: SipPhoneAndroid, private val accountData: AccountData, observer: IRegistrationChannelObserver,
                                                    id: String, private val settings: ISettingsReader<ESetting>,
                                                    private val remoteSyncMessagesModule: RemoteSyncMessagesModule) : AbstractRegistrationChannel(context, sipPhoneAndroid, accountData, observer, id) {

    /**
     * Subscription made by the latest registerAction; registerAction disposes it before replacing
     * it.
     */
    private var mRemoteSyncDisposable: Disposable? = null

    init {
        // Starting in Disconnected lets getTypedState cast safely before any action has run.
        mState =  ERemoteSyncRegistrationState.Disconnected
    }

    override fun getChannel(): ERegistrationChannel {
        return ERegistrationChannel.RemoteSync
    }

    override fun getAccountSettings(): Set<EAccountSetting> {
        // Account settings this channel reads: user name, sync password, server and the remote
        // sync flags.
        return EnumSet.of(EAccountSetting.UserName, EAccountSetting.RemoteSyncPassword, EAccountSetting.RemoteSyncEnabled,
                EAccountSetting.RemoteSyncSupported, EAccountSetting.RemoteSyncServer, EAccountSetting.Disable3gCallAcc)
    }

    override fun getGlobalSettings(): Set<ESetting> {
        // Shared companion set, so every instance reports the same global settings.
        return GlobalSettings
    }

    /**
     * Only logs; creating the channel leaves its state untouched.
     */
    override fun createAction(action: RegistrationAction) {
        val origin: RegistrationRequestContext.IOrigin = action.requestContext.origin
        AccountsLog.d(TAG, "createAction - origin: ${origin.name}")
    }

    override fun deleteAction(action: RegistrationAction) {
        val origin = action.requestContext.origin
        AccountsLog.d(TAG, "deleteAction - origin: ${origin.name}")

        // Marks the channel Disconnected without asking the messages module to dispose anything.
        setTypedState(ERemoteSyncRegistrationState.Disconnected, null, action.requestContext)
    }

    override fun registerAction(action: RegistrationAction) {
        val origin = action.requestContext.origin
        AccountsLog.d(TAG, "registerAction - origin: ${origin.name}")

        // With the feature off, the state is left as it was and only a debug crash is raised.
        if (!settings.getBool(ESetting.FeatureRemoteSync)) {
            CrashInDebug.with(TAG, "Feature is turned off.")
            return
        }

        // Connecting is set before the connection starts, so a missing SDK event ends in
        // stateChangeTimeout rather than leaving the state unchanged.
        setTypedState(ERemoteSyncRegistrationState.Connecting, null, action.requestContext)

        val syncServer = accountData.getStr(EAccountSetting.RemoteSyncServer)
        val syncPassword = accountData.getStr(EAccountSetting.RemoteSyncPassword)
        val accountType = accountData.type


        // The sync is keyed by account type plus server.
        val key = RemoteSyncKey(accountType, syncServer)
        val data = RemoteSyncData(key)
        // A set holding exactly one entry, this account's sync string.
        val accountSyncString = HashSet<String>()
        accountSyncString.add(RemoteSyncUtil.createAccountSyncString(accountData))

        data.accountSyncString = accountSyncString
        data.accountType = accountData.type
        data.password = syncPassword

        val sdkRemoteSyncApi = SipRemoteSyncApi.get(sipPhoneAndroid)
        // The returned data's observable is the event source subscribed to below.
        val remoteSyncData = remoteSyncMessagesModule.ensureRemoteSyncCreatedAndConnectedForData(sdkRemoteSyncApi, data)

        remoteSyncMessagesModule.updateSyncableAccounts()

        // Dropping the old subscription keeps repeated registers from delivering each connection
        // event more than once.
        mRemoteSyncDisposable?.dispose()
        mRemoteSyncDisposable = remoteSyncData.observable
                .filter { it -> it is RemoteSyncEventHandler.OnConnectionState }
                .subscribe({t ->
                    Log.d(TAG, "onconnectionstate: $t")

                    // The event gets its own request context with a fixed origin, so the state
                    // change is not tied to the request that registered.
                    val statusUpdate = StateChange.ConnectionStatus(ChangeReqContext = RegistrationRequestContext(RegistrationRequestContext.Origin("Remote sync observable")), msg = t as RemoteSyncEventHandler.OnConnectionState)
                    // Hands the change to the base channel instead of setting state inside the Rx
                    // callback.
                    putOnThread(statusUpdate)
                },
                {
                    // Stream errors only raise a debug crash; the state is not changed.
                    e -> CrashInDebug.with(TAG, e)
                })
    }

    override fun unregisterAction(action: RegistrationAction) {
        val origin = action.requestContext.origin
        AccountsLog.d(TAG, "unregisterAction - origin: ${origin.name}")

        // Disconnected is set even when the feature is off; only the module disposal below depends
        // on the flag.
        setTypedState(ERemoteSyncRegistrationState.Disconnected, null, action.requestContext)

        if (!settings.getBool(ESetting.FeatureRemoteSync)) {
            return
        }

        AccountsLog.d(TAG, "Disconnecting.")
        remoteSyncMessagesModule.disposeForAccount(accountData)
    }

    override fun stateChangeAction(action: RegistrationAction) {
        // Assumes every state-change action reaching this channel is a ConnectionStatus built by
        // registerAction.
        val change = action as StateChange.ConnectionStatus
        val origin = change.requestContext.origin
        AccountsLog.d(TAG, "stateChangeAction - origin: ${origin.name}")

        val currentState = change.msg.connectionStateEvent.currentState
        // For example, an SDK currentState of 2 becomes Connected and 3 becomes ConnectionFailed.
        setTypedState(mapSdkConnectionStateToChannelState(currentState), null, change.requestContext)
    }

    override fun stateChangeTimeout() {
        AccountsLog.d(TAG, "stateChangeTimeout")

        // Only Connecting is expected to time out; the other three states just raise a debug
        // crash.
        return when (getTypedState()) {
            ERemoteSyncRegistrationState.Connecting
            -> {
                // The timeout is reported as a channel error with code 1 and a synthetic
                // StateChangeTimeout origin.
                setTypedState(ERemoteSyncRegistrationState.ConnectionFailed,
                        RegistrationChannelError(channel, 1, "Internal timeout, register is taking too long."),
                        RegistrationRequestContext(RegistrationRequestContext.Origin("StateChangeTimeout")))
            }

            ERemoteSyncRegistrationState.ConnectionFailed -> { CrashInDebug.with(TAG, "Unexpected call. State: ${getTypedState()}") }
            ERemoteSyncRegistrationState.Connected -> { CrashInDebug.with(TAG, "Unexpected call. State: ${getTypedState()}") }
            ERemoteSyncRegistrationState.Disconnected -> { CrashInDebug.with(TAG, "Unexpected call. State: ${getTypedState()}") }
        }
    }

    /**
     * Valid because this class only ever stores ERemoteSyncRegistrationState values.
     */
    private fun getTypedState() = state as ERemoteSyncRegistrationState

    private fun setTypedState(newState: ERemoteSyncRegistrationState, error: IRegistrationChannelError?, requestContext: RegistrationRequestContext) {
        AccountsLog.d(TAG, "New state: $newState, current state: $state")
        // Logs the old and new state, then defers to the base class to store and report them.
        super.setState(newState, error, requestContext)
    }
    // region [State changes]

    private sealed class StateChange(ChangeReqContext: RegistrationRequestContext)
        : RegistrationAction(ERegistrationAction.StateChange, ChangeReqContext) {

        /**
         * Carries the raw SDK event; stateChangeAction reads its
         * connectionStateEvent.currentState.
         */
        class ConnectionStatus(val msg: RemoteSyncEventHandler.OnConnectionState, ChangeReqContext: RegistrationRequestContext) : StateChange(ChangeReqContext)

    }

    companion object {
        private const val TAG = "RemoteSyncRegistrationChannelImpl"

        /**
         * Any value outside 0 to 3, for example 7, raises a debug crash and is treated as
         * ConnectionFailed.
         */
        private fun mapSdkConnectionStateToChannelState(currentState: Int): ERemoteSyncRegistrationState = when (currentState) {
            0 -> ERemoteSyncRegistrationState.Disconnected
            1 -> ERemoteSyncRegistrationState.Connecting
            2 -> ERemoteSyncRegistrationState.Connected
            3 -> ERemoteSyncRegistrationState.ConnectionFailed
            else -> {
                CrashInDebug.with(TAG, "Unknown state: $currentState")
                ERemoteSyncRegistrationState.ConnectionFailed
            }
        }

        /**
         * Global settings this channel relies on, including the remote sync feature flag checked
         * in register and unregister.
         */
        val GlobalSettings: Set<ESetting> = EnumSet.of(ESetting.FeatureRemoteSync, ESetting.Allow3gCall, ESetting.ImPresence)
    }


    // endregion
}

/*
 * Runs push-to-talk as a state machine whose current session (none, a tentative dialog target, or
 * a live outgoing or incoming SDK session) lives in one BehaviorSubject. Settings, the SIP stack
 * and the primary account are combined to create, reconfigure or shut down the SDK push-to-talk
 * service. That service's handler feeds incoming calls, state changes and errors back into the
 * state machine. UI taps, a hardware button broadcast and dialog requests move the session
 * forward, while SIP and native phone calls end it. Subscribers to the session stream switch
 * microphone mute and audio output and close an idle tentative dialog after 15 seconds, and
 * call-log entries are written through a PublishSubject.
 */
package com.lanvino.common.pushtotalk

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.State
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SoundManager
import com.lanvino.common.util.AccountsRx
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.dumpToString
import com.lanvino.common.util.rx.RxSettings
import com.rendator.sdk.CpPushToTalk
import com.rendator.sdk.CpPushToTalkApi
import com.rendator.sdk.handler.CpPushToTalkHandler
import com.rendator.sdk.pb.PushToTalk
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit

/**
 * Construction subscribes to settings and the SIP stack and registers call listeners right away.
 * destroy() undoes this registration and shuts the SDK service down.
 */
class PttConversations(
    private val application: Application,
    private val sipStackManagerObservable: Observable<SipStackManager>,
    private val settings: ISettings<ESetting>,
    private val toaster: Toaster,
    private val phoneController: PhoneController,
    private val accountsRx: AccountsRx,
    private val accounts: IAccounts,
    private val rxSettings: RxSettings,
    private val pttCallLog: PttCallLog,
    private val systemServices: SystemServices
) {

    /**
     * Assigned on a Looper thread scheduled from init, then passed to TelephonyManager.listen.
     * destroy() passes it again with LISTEN_NONE to stop call-state callbacks.
     */
    private lateinit var phoneStateListener: PhoneStateListener

    /**
     * Raised when the PTT dialog should appear: after an incoming call is accepted, and whenever a
     * dialog is opened for a channel or a one-to-one target.
     */
    interface IShowDialog {
        fun showDialogRequested()
    }

    /**
     * Raised when the dialog should close: on the 15-second tentative timeout, on every
     * terminateSession() call, and after a two-way call is placed successfully.
     */
    interface ICloseDialog {
        fun closeDialogRequested()
    }

    companion object {
        private const val TAG = "PttConversations"
    }

    /**
     * Current session, held as one value in pttSessionSubject. None means no dialog. Tentative
     * records the chosen target while the dialog is open but no SDK session exists. Some wraps a
     * live SDK session; the event handlers mutate its state and call counts in place and then
     * re-emit the same object.
     */
    sealed class PttSession {
        object None : PttSession()
        class Tentative(val sessionKind: SessionKind) : PttSession()
        sealed class Some(
            val sdk: CpPushToTalk,
            var state: State,
            val sessionKind: SessionKind,
            var connectedCalls: Int,
            var totalCalls: Int
        ) : PttSession() {

            /**
             * Read by the outgoing and incoming state handlers when the SDK reports Idle or
             * Active. A flagged session is ended or dropped to None instead of falling back to
             * Tentative.
             */
            val shouldEnd: Boolean
                get() = aborted

            /**
             * Set by terminateSession(). Nothing clears it, so each new Some object starts
             * unflagged and a flagged one stays flagged until it is replaced.
             */
            fun flagSessionForEnding() {
                aborted = true
            }

            private var aborted: Boolean = false

            /**
             * Created by handleTapHold() in State.Idle with zero call counts; SDK events then move
             * it forward.
             */
            class Outgoing(sdk: CpPushToTalk,
                           state: State,
                           sessionKind: SessionKind
            ) : Some(sdk, state, sessionKind, 0, 0)

            /**
             * Created when an incoming call is accepted. remoteIdentity is kept apart from
             * sessionKind, so a channel call still records who is speaking.
             */
            class Incoming(sdk: CpPushToTalk,
                           state: State,
                           sessionKind: SessionKind,
                           val remoteIdentity: RemoteIdentity
            ) : Some(sdk, state, sessionKind, 0, 0)

            /**
             * Mirrors the integer states reported in SDK events; sdkValue is the number each entry
             * is matched against.
             */
            enum class State(private val sdkValue: Int) {
                Idle(0),
                Initiated(1),
                Active(2),
                Talking(3),
                Ending(4);

                companion object {

                    /**
                     * Linear search over the entries, e.g. 2 gives Active. A value with no entry,
                     * such as 7, is reported through CrashInDebug and mapped to Idle rather than
                     * throwing.
                     */
                    fun fromSdk(sdkValue: Int): State {
                        val state = values().firstOrNull { it.sdkValue == sdkValue }
                        return if (state == null) {
                            CrashInDebug.with(TAG, "Unknown value: $sdkValue")
                            State.Idle
                        } else {
                            state
                        }
                    }
                }
            }

            /**
             * super.toString() resolves to the runtime simple class name, so an outgoing channel
             * session prints like "Outgoing, Active, Channel(channelId=ops), h:5".
             */
            override fun toString(): String {
                return "${super.toString()}, $state, $sessionKind, h:${sdk.handle()}"
            }
        }

        /**
         * Prints only the class name, so None and Tentative show no fields.
         */
        override fun toString(): String {
            return this.javaClass.simpleName
        }

        /**
         * Data classes, so two kinds compare equal by value. handleIncomingCall relies on this to
         * match an incoming call to the target of a Tentative session.
         */
        sealed class SessionKind {
            data class Channel(val channelId: String) : SessionKind()
            data class OneToOne(val remoteIdentity: RemoteIdentity) : SessionKind()
        }

        /**
         * Equality covers both fields, so a OneToOne kind matches only when username and
         * displayName are both the same.
         */
        data class RemoteIdentity(val username: String, val displayName: String)
    }

    /**
     * Set only after a successful createPttService. Every create path shuts the old handle down
     * first, and destroy() and the disabled path reset it to null.
     */
    private var pttServiceHandle: Int? = null
    /**
     * Obtained from the first SipStackManager seen while enabled and kept afterwards, together
     * with the handler registration; later emissions reuse it.
     */
    private var pushToTalkApi: CpPushToTalkApi? = null
    /**
     * Set together with pushToTalkApi. Until then every tone method does nothing because of the
     * safe call.
     */
    private var soundManager: SoundManager? = null
    /**
     * Registered the first time the service is configured while enabled. It is unregistered when
     * PTT is disabled or on destroy(), so at most one receiver is registered at a time.
     */
    private var hardButtonBroadcastReceiver: HardButtonBroadcastReceiver? = null
    /**
     * Read by the outgoing state handler to decide whether to start or end a spurt when the SDK
     * reaches Active or Talking.
     */
    private var tapHold = false // whether the talk button is currently held
    /**
     * Holds the configuration, call-log and channel-cleanup subscriptions; destroy() clears it.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * Seeded with None, so the getter below always has a current value. toSerialized() lets SDK
     * callbacks, UI calls and the computation-scheduler timers emit from different threads without
     * overlapping onNext calls.
     */
    private val pttSessionSubject: Subject<PttSession> = BehaviorSubject.createDefault(PttSession.None as PttSession).toSerialized()
    private val showDialogObservers = SyncObservableDelegate<IShowDialog>()
    private val closeDialogObservers = SyncObservableDelegate<ICloseDialog>()
    /**
     * Each entity pushed here becomes one pttCallLog.add call in the subscription set up in init.
     */
    private val saveCallLog = PublishSubject.create<PttCallLogEntity>()

    /**
     * blockingFirst() on a BehaviorSubject returns the latest value without waiting. Every
     * assignment emits, even of the same object, which is how mutated Some sessions are
     * re-published to observers.
     */
    private var pttSession: PttSession
        get() = pttSessionSubject.blockingFirst()
        private set(value) {
            pttSessionSubject.onNext(value)
        }

    /**
     * Reverses construction: disposes the three session-stream subscriptions and the composite,
     * removes the SIP and telephony listeners, shuts down any running service and unregisters the
     * hardware button receiver.
     */
    fun destroy() {
        sessionViewTimeoutDisposable.dispose()
        microphoneMuteDisposable.dispose()
        audioOutputDisposable.dispose()
        compositeDisposable.clear()
        phoneController.callsApi.removeListener(callsApiListener)
        val telephonyManager = systemServices.telephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        pttServiceHandle?.let { pushToTalkApi?.shutdownService(it) }
        pttServiceHandle = null
        hardButtonBroadcastReceiver?.let { application.unregisterReceiver(it) }
        hardButtonBroadcastReceiver = null
    }

    /**
     * debounce passes a value only after 15 seconds with no new emission, so any session change
     * restarts the countdown. If the surviving value is Tentative, the dialog has sat unused that
     * long and the session is reset to None. Declared after pttSessionSubject because property
     * initializers run in declaration order.
     */
    private val sessionViewTimeoutDisposable: Disposable =
        this.pttSessionSubject
            .debounce(15, TimeUnit.SECONDS, Schedulers.computation())
            .filter { it is PttSession.Tentative }
            .subscribe({
                Log.d(TAG, "15s timeout, closing dialog.")
                pttSession = PttSession.None
                closeDialogObservers.notifyObservers { it.closeDialogRequested() }
            }, { CrashInDebug.with(TAG, it) })

    /**
     * Mutes the microphone exactly while an incoming session is current. distinctUntilChanged
     * means setMicrophoneMute is called only when that flag flips, plus once with false for the
     * initial None.
     */
    private val microphoneMuteDisposable =
        this.pttSessionSubject
            .map { it is PttSession.Some.Incoming }
            .distinctUntilChanged()
            .subscribe({
                phoneController.setMicrophoneMute(it, false)
            }, { CrashInDebug.with(TAG, it) })

    /**
     * Moves audio to the speaker while any SDK session exists and back to the earpiece when none
     * does. Example: on the earpiece, an Outgoing session maps to speaker; returning to None with
     * the speaker current maps back to earpiece. Any other output passes through unchanged. The
     * initial None emission already switches speaker to earpiece at construction, and
     * distinctUntilChanged suppresses repeated calls for the same target.
     */
    private val audioOutputDisposable =
        this.pttSessionSubject
            .map {
                phoneController.phoneAudioOutput.let { currentAudioOutput ->
                    when (it) {
                        is PttSession.Some -> {
                            if (currentAudioOutput == EPhoneAudioOutput.eHandsetEarpiece)
                                EPhoneAudioOutput.eSpeakerPhone else currentAudioOutput
                        }
                        else -> {
                            if (currentAudioOutput == EPhoneAudioOutput.eSpeakerPhone)
                                EPhoneAudioOutput.eHandsetEarpiece else currentAudioOutput
                        }
                    }
                }
            }
            .distinctUntilChanged()
            .subscribe({
                phoneController.setPhoneAudioOutput(it)
            }, { CrashInDebug.with(TAG, it) })

    /**
     * Builds a new stream on every access. Each emitted setting value is ANDed with the
     * FeaturePushToTalk setting read at that moment, so a change to the feature setting alone does
     * not emit.
     */
    private val pttEnabledObservable: Observable<Boolean>
        get() = rxSettings.pushToTalkEnabled
            .map { pushToTalkEnabled ->
                Log.d(TAG, "pushToTalkEnabled : " + pushToTalkEnabled)
                settings.getBool(ESetting.FeaturePushToTalk) && pushToTalkEnabled
            }

    /**
     * Any new SIP call, incoming or outgoing, ends the current PTT session and closes the dialog.
     */
    private val callsApiListener = object : CallsApiAdapter() {
        override fun onNewCall(callInfo: CallInfo, incoming: Boolean) {
            Log.d(TAG, "New sip call.id: " + callInfo.callId + ", any active PTT session will be ended.")
            terminateSession()
        }
    }

    /**
     * Forwards SDK events to the handlers below; the service-started event is not used.
     */
    private val mPushToTalkHandler = object : CpPushToTalkHandler() {
        override fun onPttSessionStateChanged(sdk: CpPushToTalk, data: PushToTalk.PushToTalkEvents.PttSessionStateChangedEvent) {
            Log.d(TAG, "h: " + sdk.handle() + " event: current state " + State.fromSdk(data.currentState) + ", previous state: " + State.fromSdk(data.previousState)
                    + ", connected calls: " + data.connectedCalls + ", total calls: " + data.totalCalls + ", channelId: " + data.channelId)
            handlePttSessionStateChanged(sdk, data)
        }

        override fun onPttSessionError(sdk: CpPushToTalk, data: PushToTalk.PushToTalkEvents.PttSessionErrorEvent) {
            Log.d(TAG, "PttSessionErrorEvent")
            handleSessionError(sdk, data)
        }

        override fun onPttIncomingCall(sdk: CpPushToTalk, data: PushToTalk.PushToTalkEvents.PttIncomingCallEvent) {
            Log.d(TAG, dumpToString(data))
            handleIncomingCall(sdk, data)
        }

        override fun onPttServiceStarted(sdk: CpPushToTalk?, data: PushToTalk.PushToTalkEvents.PttServiceStartedEvent?) {
            //nothing
        }
    }

    init {

        // PhoneStateListener has to be created on a thread with a Looper
        ThreadExecutors.scheduleOnThreadWithLooper {
            phoneStateListener = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    // A native call that is ringing or off-hook, meaning any state other than
                    // idle, ends the PTT session.
                    if (state != TelephonyManager.CALL_STATE_IDLE) {
                        terminateSession()
                    }
                }
            }
            systemServices.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        }

        // callsApiListener is declared above init, so it is already initialized when it is
        // registered here.
        phoneController.callsApi.addListener(callsApiListener)

        // combineLatest waits until all five sources have emitted once. startWith gives the
        // account source an immediate value from the current primary account, so that source never
        // holds configuration back. The 30 ms debounce folds a burst of changes, such as several
        // settings written together, into one configurePttService call, which restarts the service
        // each time it runs while enabled.
        Observables.combineLatest(
            sipStackManagerObservable,
            pttEnabledObservable,
            accountsRx.primaryAccountObservable.startWith(Optional.fromNullable(accounts.primaryAccount)),
            rxSettings.pttUnicastPort,
            rxSettings.pttUnicastIpRanges
        ) { sipStackManager, pttEnabled, primaryAccount, unicastPort, unicastIpRanges ->
            ConfigurationData(sipStackManager, pttEnabled, primaryAccount.value, unicastPort, unicastIpRanges)
        }.debounce(30, TimeUnit.MILLISECONDS, Schedulers.computation())
            .subscribe({
                Log.d(TAG, "before configure service.  pttServiceHandle: " + pttServiceHandle )
                configurePttService(it.sipStackManager, it.pttEnabled, it.primaryAccount, it.unicastPort, it.unicastIpRanges)
                Log.d(TAG, "Reconfigured service. pttServiceHandle: " + pttServiceHandle )
            }, { CrashInDebug.with(TAG, it) })
            .addTo(compositeDisposable)

        // Results of each add are ignored and failures are only logged.
        this.saveCallLog.flatMapSingle { pttCallLog.add(it) }
            .subscribe({ }, { Log.e(TAG, "Error in save call log stream", it) })
            .addTo(compositeDisposable)

        // Both checks keep the channel settings consistent with the provisioned channel list for
        // as long as this instance lives.
        ensureDefaultChannelIsAmongProvisionedOnes()
        ensurePinnedChannelsAreAmongProvisionedOnes()
    }

    /**
     * Rejection checks run in a fixed order: an existing SIP call, then a native call, then
     * channel provisioning and disabled status, and only then the current session. The first two
     * checks and the session conflicts log a missed entry; the channel checks reject without
     * logging.
     */
    private fun handleIncomingCall(sdk: CpPushToTalk, data: PushToTalk.PushToTalkEvents.PttIncomingCallEvent) {
        val remoteIdentity = PttSession.RemoteIdentity(data.callerIdentity.userName, data.callerIdentity.displayName)
        // An empty or null channelId marks a one-to-one call; otherwise the call belongs to that
        // channel.
        val sessionKind: PttSession.SessionKind =
            if (data.channelId.isNullOrEmpty()) PttSession.SessionKind.OneToOne(remoteIdentity)
            else PttSession.SessionKind.Channel(data.channelId)

        if (phoneController.callCount > 0) {
            Log.d(TAG, "There are sip calls, so reject ptt call")
            saveCallLog.onNext(data.mapToEntity())
            sdk.reject()
            return
        }

        val callState = systemServices.telephonyManager.callState
        Log.d(TAG, "telephony.callState : " + callState)
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            Log.d(TAG, "There is native call, so reject ptt call")
            saveCallLog.onNext(data.mapToEntity())
            sdk.reject()
            return
        }

        if (sessionKind is PttSession.SessionKind.Channel) {
            // allChannels and disabledChannels read the settings on each access, so a channel
            // provisioned or disabled a moment ago is already reflected.
            if (!allChannels.contains(data.channelId)) {
                Log.d(TAG, "Channel ${data.channelId} not among provisioned ones so rejecting.")
                sdk.reject()
                return
            }
            if (disabledChannels.contains(data.channelId)) {
                Log.d(TAG, "Channel ${data.channelId} is disabled so rejecting.")
                sdk.reject()
                return
            }
        }

        // The session is published before accept() so that state-change events for this sdk match
        // the current session in handlePttSessionStateChanged. The call-log entry is then built
        // from the new Incoming session, giving an INCOMING record.
        val acceptIncoming = {
            pttSession = PttSession.Some.Incoming(sdk, State.fromSdk(data.currentState), sessionKind, remoteIdentity)
            Log.d(TAG, "Accepting call.")
            sdk.accept()
            pttSession.mapToEntity()?.let { saveCallLog.onNext(it) }
            playIncomingPttTone()
            requestToShowPopup()
        }

        // Only an empty state, or a Tentative for the same target, can take the call. Any SDK
        // session already in progress causes rejection with a missed entry.
        ensure {
            when (val session = pttSession) {
                is PttSession.None -> {
                    Log.d(TAG, "Incoming ${data.channelId}, $remoteIdentity.")
                    acceptIncoming()
                }
                is PttSession.Tentative -> {
                    // Compares data classes by value. Example: a Tentative Channel("ops") accepts
                    // an incoming call on "ops" but rejects one on "sales"; for one-to-one,
                    // username and display name must both match.
                    if (session.sessionKind == sessionKind) {
                        Log.d(TAG, "Same session kind, ok to accept.")
                        acceptIncoming()
                    } else {
                        Log.d(TAG, "Different session kind, so rejecting: ${data.channelId}, ${remoteIdentity}")
                        saveCallLog.onNext(data.mapToEntity())
                        sdk.reject()
                    }
                }
                is PttSession.Some.Outgoing -> {
                    Log.d(TAG, "Incoming call during outgoing session. Rejecting: ${data.channelId}, ${remoteIdentity}")
                    saveCallLog.onNext(data.mapToEntity())
                    sdk.reject()
                }
                is PttSession.Some.Incoming -> {
                    Log.d(TAG, "Incoming call during another incoming session. Rejecting: ${data.channelId}, ${remoteIdentity}")
                    saveCallLog.onNext(data.mapToEntity())
                    sdk.reject()
                }
            }
        }
    }

    /**
     * Events are routed only when their sdk equals the current session's sdk. Events from a
     * session that was already replaced, or arriving while no SDK session is current, are only
     * logged.
     */
    private fun handlePttSessionStateChanged(sdk: CpPushToTalk, data: PushToTalk.PushToTalkEvents.PttSessionStateChangedEvent) {
        ensure {
            when (val session = pttSession) {
                is PttSession.None, is PttSession.Tentative -> Log.d(TAG, "Not in session. Got ${sdk.handle()}")
                is PttSession.Some.Outgoing -> {
                    if (session.sdk == sdk) {
                        handleOutgoingSessionStateChange(session, data)
                    } else {
                        Log.d(TAG, "Different SDK object. Not the current session. Current ${session.sdk.handle()}, got ${sdk.handle()}")
                    }
                }
                is PttSession.Some.Incoming -> {
                    if (session.sdk == sdk) {
                        handleIncomingSessionStateChange(session, data)
                    } else {
                        Log.d(TAG, "Different SDK object. Not the current session. Current ${session.sdk.handle()}, got ${sdk.handle()}")
                    }
                }
            }
        }
    }

    /**
     * Updates the session in place, then decides the next session value. The final assignment
     * always re-emits, even when the same object is kept.
     */
    private fun handleOutgoingSessionStateChange(session: PttSession.Some.Outgoing,
                                                 data: PushToTalk.PushToTalkEvents.PttSessionStateChangedEvent) {
        val prevState = State.fromSdk(data.previousState)
        session.state = State.fromSdk(data.currentState)
        session.connectedCalls = data.connectedCalls
        session.totalCalls = data.totalCalls
        // The session is re-emitted at the end so observers see its updated state
        var newSession: PttSession = session
        ensure {
            when (session.state) {
                // Idle ends an attempt. A session flagged by terminateSession() becomes None;
                // otherwise it returns to Tentative with the same target, which leaves the dialog
                // ready for another tap and starts the 15-second timeout.
                State.Idle -> {
                    if (session.shouldEnd) {
                        Log.d(TAG, "Session ${session.sdk.handle()} was marked for ending.")
                        newSession = PttSession.None
                    } else {
                        newSession = PttSession.Tentative(session.sessionKind)
                    }
                }
                State.Initiated, State.Ending -> {
                    Log.d(TAG, "Transitioned to ${session.state}.")
                }
                // Active is reached after setup (from Initiated, with the ready tone) or after a
                // spurt ends (from Talking, with the end tone). A flagged session is ended here.
                // Otherwise, if the button is still held, an OUTGOING log entry is written and a
                // spurt starts, which is how a press made during setup turns into speech once the
                // SDK is ready.
                State.Active -> ensure {
                    when (prevState) {
                        State.Initiated -> playReadyTone()
                        State.Talking -> playEndPttTone()
                        State.Idle, State.Active, State.Ending -> CrashInDebug.with(TAG, "Unexpected transition to Active from $prevState.")
                    }

                    if (session.shouldEnd) {
                        Log.d(TAG, "Ending session as it was marked for end.")
                        session.sdk.end()
                    } else {
                        if (tapHold) {
                            Log.d(TAG, "Still holding, starting spurt.")
                            // pttSession is still this same session here, because the new value is
                            // assigned only at the end.
                            pttSession.mapToEntity()?.let { saveCallLog.onNext(it) }
                            session.sdk.startTalkSpurt()
                        }
                    }
                }
                // Covers a release that happened while startTalkSpurt() was pending.
                // handleTapRelease() ignores states other than Talking, so the spurt is ended here
                // once Talking arrives.
                State.Talking -> ensure {
                    when {
                        tapHold -> Log.d(TAG, "Transitioned to Talking, button still held, we are fine.")
                        else -> {
                            Log.d(TAG, "Button not held, ending spurt.")
                            session.sdk.endTalkSpurt()
                        }
                    }
                }
            }
        }
        pttSession = newSession
    }

    /**
     * Taps do not drive incoming sessions; only the Idle and Ending states have effects here.
     */
    private fun handleIncomingSessionStateChange(session: PttSession.Some.Incoming,
                                                 data: PushToTalk.PushToTalkEvents.PttSessionStateChangedEvent) {
        val prevState = State.fromSdk(data.previousState)
        session.state = State.fromSdk(data.currentState)
        session.connectedCalls = data.connectedCalls
        session.totalCalls = data.totalCalls
        // The session is re-emitted at the end so observers see its updated state
        var newSession: PttSession = session
        ensure {
            when (session.state) {
                // After Ending, a flagged session becomes None and any other returns to Tentative
                // of the same kind, so the dialog stays open for a reply. From any other previous
                // state the event is reported and the session goes to Tentative regardless of the
                // flag.
                State.Idle -> {
                    if (prevState == State.Ending) {
                        if (session.shouldEnd) {
                            Log.d(TAG, "Session: ${session.sdk.handle()} was marked for ending.")
                            newSession = PttSession.None
                        } else {
                            newSession = PttSession.Tentative(session.sessionKind)
                        }
                    } else {
                        CrashInDebug.with(TAG, "Unexpected previous state: $prevState")
                        newSession = PttSession.Tentative(session.sessionKind)
                    }
                }
                State.Initiated -> {
                    // Do nothing
                }
                State.Active -> ensure {
                    // Do nothing
                }
                State.Talking -> {
                    //Do nothing
                }
                State.Ending -> {
                    playEndPttTone()
                }
            }
        }
        pttSession = newSession
    }

    /**
     * The toast, log and error tone happen whichever session is current. The session itself is
     * left unchanged, so leaving the state depends on later SDK events.
     */
    private fun handleSessionError(sdk: CpPushToTalk, data: PushToTalk.PushToTalkEvents.PttSessionErrorEvent) {
        toaster.toastLongWhenInForeground("Session error: " + decodeSessionError(data.errorCode))
        Log.w(TAG, "Session: ${sdk.handle()} error: ${decodeSessionError(data.errorCode)}")
        playErrorTone()
        ensure {
            when (val session = pttSession) {
                PttSession.None, is PttSession.Tentative -> CrashInDebug.with(TAG, "Unexpected, in state $session.")
                is PttSession.Some.Outgoing -> Log.e(TAG, "Session error: " + sdk.handle() + " " + data.errorCode)
                is PttSession.Some.Incoming -> Log.e(TAG, "Session error: " + sdk.handle() + " " + data.errorCode)
            }
        }
    }

    /**
     * Finds the error's name by reflection: the first declared field of PushToTalk whose name
     * starts with PttSessionError_ and whose static int equals value. A field PttSessionError_X
     * holding 3 would give "PttSessionError_X (3)"; with no match the result is null.
     */
    private fun decodeSessionError(value: Int): String? {
        PushToTalk::class.java.declaredFields.firstOrNull {
            it.name.startsWith("PttSessionError_") && it.getInt(null) == value
        }?.let {
            return it.name + " (" + value + ")"
        }

        return null
    }

    /**
     * From None or Tentative, the target is replaced with this channel, and the re-emission
     * restarts the 15-second timeout. With an SDK session already running, the session is kept and
     * only the popup is requested again.
     */
    fun openDialogForChannel(channelName: String) {
        Log.d(TAG, "Got request to open dialog for channel: $channelName. Current session: $pttSession")
        ensure {
            when (val session = pttSession) {
                PttSession.None,
                is PttSession.Tentative-> {
                    pttSession = PttSession.Tentative(PttSession.SessionKind.Channel(channelName))
                    requestToShowPopup()
                }
                is PttSession.Some.Outgoing,
                is PttSession.Some.Incoming -> {
                    CrashInDebug.with(TAG, "Dialog opened in unexpected state.")
                    requestToShowPopup()
                }
            }
        }
    }

    /**
     * A bare user part gets "@" and the primary account's Domain setting appended, and the result
     * is passed through ImpsUtils.removePortFromDomain. Input that already contains @ is used as
     * given. Session handling then mirrors openDialogForChannel.
     */
    fun openDialogForOneToOne(sipUriForPttCall: String, displayName: String) {
        var sipUriForPttCall: String = sipUriForPttCall
        Log.d(TAG, "Got request to open dialog for: $sipUriForPttCall. Current session: $pttSession")
        if(!sipUriForPttCall.contains('@')) {
            sipUriForPttCall = ImpsUtils.removePortFromDomain(sipUriForPttCall + "@" + /*Domain*/ accounts.primaryAccount?.getStr(EAccountSetting.Domain))
            Log.w(TAG, "No @ in SIP URI. Fixed to $sipUriForPttCall")
        }
        ensure {
            when (val session = pttSession) {
                PttSession.None,
                is PttSession.Tentative -> {
                    pttSession = PttSession.Tentative(PttSession.SessionKind.OneToOne(PttSession.RemoteIdentity(sipUriForPttCall, displayName)))
                    requestToShowPopup()
                }
                is PttSession.Some.Outgoing,
                is PttSession.Some.Incoming -> {
                    CrashInDebug.with(TAG, "Dialog opened in unexpected state.")
                    requestToShowPopup()
                }
            }
        }
    }

    /**
     * Always requests closing the dialog first, then winds the session down. Outgoing and incoming
     * sessions are flagged rather than replaced, so their later Idle event turns them into None
     * instead of Tentative.
     */
    fun terminateSession() {
        Log.d(TAG, "Terminate ptt sesstion and close ptt pop up.")
        closeDialogObservers.notifyObservers { it.closeDialogRequested() }

        ensure {
            when (val session = pttSession) {
                PttSession.None -> Log.d(TAG, "No session.")
                is PttSession.Tentative -> pttSession = PttSession.None
                is PttSession.Some.Outgoing -> {
                    session.flagSessionForEnding()
                    ensure {
                        // Trace for Talking: endTalkSpurt() leads to Active-from-Talking, where
                        // the flag makes the handler call end(), and the following Idle then
                        // yields None. Initiated only flags, and the Active handler ends the
                        // session once it gets there. Ending needs no call because the following
                        // Idle event sees the flag.
                        when (session.state) {
                            State.Idle, State.Ending -> Log.d(TAG, "State is ${session.state}, nothing to do.")
                            State.Initiated -> Log.d(TAG, "State is ${session.state}, marking for end.")
                            State.Active -> {
                                Log.d(TAG, "State is active. Ending.")
                                session.sdk.end()
                            }
                            State.Talking -> {
                                Log.d(TAG, "Talking, must endTalkSpurt()")
                                session.sdk.endTalkSpurt()
                            }
                        }
                    }
                }
                is PttSession.Some.Incoming -> {
                    // An incoming session is ended directly; the flag makes its Idle-after-Ending
                    // transition yield None.
                    session.flagSessionForEnding()
                    Log.d(TAG, "Closing dialog on incoming session.")
                        session.sdk.end()
                }
            }
        }
    }

    /**
     * tapHold is set before anything else so that state events arriving during setup see the
     * button as held.
     */
    fun handleTapHold() {
        tapHold = true
        Log.d(TAG, "Tap holding, state : " + pttSession)
        ensure {
            when (val session = pttSession) {
                PttSession.None -> CrashInDebug.with(TAG, "Unexpected tap in None.")
                is PttSession.Tentative -> {
                    // From Tentative, a new SDK session is created on the running service and
                    // published as Outgoing in Idle before start(), so its events are routed to
                    // it. It is then aimed at the channel or recipient. The spurt itself starts
                    // later, when the Active event finds tapHold still true.
                    Log.d(TAG, "In tentative session. Creating outgoing session.")
                    val pttServiceHandle = pttServiceHandle
                    if (pttServiceHandle == null) {
                        CrashInDebug.with(TAG, "No PTT service.")
                        return
                    }

                    val sdk = pushToTalkApi?.createPttSession(pttServiceHandle)!!
                    pttSession = PttSession.Some.Outgoing(sdk, State.Idle, session.sessionKind)
                    ensure {
                        when (val kind = session.sessionKind) {
                            is PttSession.SessionKind.Channel -> {
                                Log.d(TAG, "setChannel()")
                                sdk.setChannel(kind.channelId)
                                Log.d(TAG, "start()")
                                sdk.start()
                            }
                            is PttSession.SessionKind.OneToOne -> {
                                val recipient = PushToTalk.PttIdentity().apply {
                                    // Uses the same identityType number as the sender identity
                                    // built in configurePttService.
                                    identityType = 0
                                    userName = kind.remoteIdentity.username
                                    displayName = kind.remoteIdentity.displayName
                                }.nano
                                Log.d(TAG, "addRecipient()")
                                sdk.addRecipient(recipient)
                                Log.d(TAG, "start()")
                                sdk.start()
                            }
                        }
                    }
                }
                is PttSession.Some.Outgoing -> ensure {
                    when (session.state) {
                        State.Idle -> CrashInDebug.with(TAG, "State is $session. Should not allow tapping.")
                        State.Initiated -> Log.w(TAG, "Tapped while initiating. Ignoring.")
                        // A new press on an already established session starts a spurt right away,
                        // without waiting for events.
                        State.Active -> {
                            Log.d(TAG, "Tap while active. Start spurt.")
                            session.sdk.startTalkSpurt()
                        }
                        State.Talking -> {
                            CrashInDebug.with(TAG, "Talking, lets just ignore this.")
                        }
                        State.Ending -> CrashInDebug.with(TAG, "Ending, button should be disabled.")
                    }
                }
                is PttSession.Some.Incoming -> CrashInDebug.with(TAG, "Tap on incoming - unsupported.")
            }
        }
    }

    /**
     * tapHold is cleared first, so a pending Active transition no longer starts a spurt and a
     * pending Talking transition ends it.
     */
    fun handleTapRelease() {
        tapHold = false
        Log.d(TAG, "Tap release, state : " + pttSession)
        ensure {
            when (val session = pttSession) {
                PttSession.None, is PttSession.Some.Incoming -> CrashInDebug.with(TAG, "Unexpected state: " + session)
                is PttSession.Tentative -> {
                    // Nothing to do
                }
                is PttSession.Some.Outgoing -> ensure {
                    when (session.state) {
                        // A release before Talking only clears tapHold; the state handlers act on
                        // it later.
                        State.Idle, State.Initiated, State.Active, State.Ending ->
                            Log.w(TAG, "In state: " + session.state + ". Doing nothing.")
                        State.Talking -> {
                            Log.d(TAG, "Talking. Ending spurt.")
                            session.sdk.endTalkSpurt()
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the session kind to the call-log type: channels are one-to-many, direct calls
     * one-to-one.
     */
    private fun getCallLogSessionType(sessionKind: PttSession.SessionKind) = when (sessionKind) {
        is PttSession.SessionKind.Channel -> PttSessionType.ONE_TO_MANY
        is PttSession.SessionKind.OneToOne -> PttSessionType.ONE_TO_ONE
    }

    /**
     * The four tone methods differ only in the tone spec string. Each plays on the current audio
     * output on the music stream and does nothing until soundManager is set.
     */
    private fun playReadyTone() {
        Log.d(TAG, "playReadyTone() " + phoneController.phoneAudioOutput)
        soundManager?.playSound(phoneController.phoneAudioOutput, AudioManager.STREAM_MUSIC, "tone:24;duration=100", false)
    }

    private fun playEndPttTone() {
        Log.d(TAG, "playEndPttTone() " + phoneController.phoneAudioOutput)
        soundManager?.playSound(phoneController.phoneAudioOutput, AudioManager.STREAM_MUSIC, "tone:28;duration=700", false)
    }

    private fun playIncomingPttTone() {
        Log.d(TAG, "playIncomingPttTone() " + phoneController.phoneAudioOutput)
        soundManager?.playSound(phoneController.phoneAudioOutput, AudioManager.STREAM_MUSIC, "tone:27;duration=880", false)
    }

    private fun playErrorTone() {
        Log.d(TAG, "playErrorTone() " + phoneController.phoneAudioOutput)
        soundManager?.playSound(phoneController.phoneAudioOutput, AudioManager.STREAM_MUSIC, "tone:26;duration=400", false)
    }

    val showDialogObservable: IObservable<IShowDialog>
        get() = showDialogObservers

    val closeDialogObservable: IObservable<ICloseDialog>
        get() = closeDialogObservers

    /**
     * A BehaviorSubject, so each new subscriber receives the current session immediately.
     */
    val sessionObservable: Observable<PttSession>
        get() = pttSessionSubject

    /**
     * Called from the debounced configuration stream. When enabled, it obtains the API once,
     * replaces any running service with a new one, configures and starts it, and registers the
     * hardware button receiver once. When disabled, it shuts down and unregisters only if a
     * service exists; the API object and its handler stay.
     */
    private fun configurePttService(sipStackManager: SipStackManager, pttEnabled: Boolean, primaryAccount: Account?, unicastPort: Int, unicastIpRanges: List<PttUnicastIpRange>) {

        if (pttEnabled) {
            Log.d(TAG, "pttEnabled " + pttEnabled + ", primaryAccount: " + primaryAccount + ", pttServiceHandle: "
                + pttServiceHandle + ", unicastPort: " + unicastPort + ", unicast IP ranges: " + unicastIpRanges.size)
            // The API is looked up only while pushToTalkApi is null, so the handler is added and
            // soundManager is set once, from the first SipStackManager.
            pushToTalkApi = pushToTalkApi ?: CpPushToTalkApi.get(sipStackManager.sipPhone)!!.also {
                    pushToTalkApi = it
                    it.addHandler(mPushToTalkHandler)
                    soundManager = sipStackManager.soundManager
            }

            // Every reconfiguration tears the existing service down and creates a new one, so a
            // change of port, ranges or account takes effect through a fresh handle. A handle of 0
            // is treated as failure, and the method returns before configuring, with
            // pttServiceHandle null.
            pttServiceHandle ?. let {
                it.let {
                    pushToTalkApi?.shutdownService(it)
                    pttServiceHandle = null
                    Log.d(TAG, "Shutdown pttService and clear pttServiceHandle")
                }

                val newHandle = pushToTalkApi?.createPttService()

                if (newHandle == 0) {
                    CrashInDebug.with(TAG, "Failed to create PTT service.")
                    return;
                }
                pttServiceHandle = newHandle

                Log.d(TAG, "Created service. New pttServiceHandle = " + newHandle)
            } ?: kotlin.run {
                Log.d(TAG, "Creating service. pttServiceHandle is null")
                val newHandle = pushToTalkApi?.createPttService()

                if (newHandle == 0) {
                    CrashInDebug.with(TAG, "Failed to create PTT service.")
                    return;
                }
                pttServiceHandle = newHandle
                Log.d(TAG, "Created service. pttServiceHandle: " + newHandle)
            }

            // Builds the service settings: the unicast port, one address range per
            // PttUnicastIpRange in list order, and the sender identity. Without a primary account,
            // both user name and display name become "Unknown"; an account lacking a display name
            // falls back only for that field.
            val settings = PushToTalk.PushToTalkServiceSettings().apply {
                this.unicastPort = unicastPort

                for(iter in unicastIpRanges) {
                    this.addUnicastIpRanges(PushToTalk.PushToTalkIpAddressRange().apply {
                        this.ipAddrStart = iter.start
                        this.ipAddrEnd = iter.end
                    })
                }

                senderIdentity = PushToTalk.PttIdentity().apply {
                    identityType = 0
                    userName = primaryAccount?.let {
                        getUserAtDomain(it)
                    } ?: kotlin.run {
                        Log.e(TAG, "No primary account.")
                        "Unknown"
                    }
                    displayName = primaryAccount?.getStr(EAccountSetting.DisplayName)?:"Unknown"
                }
            }

            Log.d(TAG, "configureService")
            // configureService runs before startService, both on the handle created above.
            pushToTalkApi?.configureService(pttServiceHandle!!, settings)
            Log.d(TAG, "startService. pttServiceHandle = " + pttServiceHandle)
            pushToTalkApi?.startService(pttServiceHandle!!)

            // The null check prevents a second registration when the enabled path runs again.
            if (hardButtonBroadcastReceiver == null) {
                hardButtonBroadcastReceiver = HardButtonBroadcastReceiver()
                application.registerReceiver(hardButtonBroadcastReceiver, hardButtonBroadcastReceiver!!.intentFilter)
            }
        } else if (pttServiceHandle != null) {
            Log.e(TAG, "Shutting down.")
            pushToTalkApi?.shutdownService(pttServiceHandle!!)
            Log.d(TAG, "Shutting down. pttServiceHandle = " + pttServiceHandle)
            pttServiceHandle = null
            hardButtonBroadcastReceiver?.let { application.unregisterReceiver(it) }
            hardButtonBroadcastReceiver = null
        }
    }

    /**
     * Turns the PTT context into an ordinary call to the remote party. Channel targets have no
     * single party, so a toast is shown instead. A running one-to-one session is ended first (a
     * talking one after endTalkSpurt()), then the call is placed. The dialog closes only when
     * phoneController.call reports success; otherwise the last error is toasted.
     */
    fun startTwoWayCall() {
        Log.d(TAG, "Two way call requested. State: $pttSession")
        val callRemote: (remoteIdentity: PttSession.RemoteIdentity) -> Unit = {
            val result = phoneController.call(it.username, "acc_nickname", it.displayName, CallData.ECallType.Generic)

            if (!result) {
                toaster.toastLongWhenInBackgroundOrForeground(phoneController.lastError.description)
            } else {
                closeDialogObservers.notifyObservers { observer -> observer.closeDialogRequested() }
            }
        }

        ensure {
            when (val session = pttSession) {
                PttSession.None -> CrashInDebug.with(TAG, "Unexpected call.")
                is PttSession.Tentative -> ensure {
                    when (val kind = session.sessionKind) {
                        is PttSession.SessionKind.Channel -> {
                            toaster.toastLongWhenInBackgroundOrForeground(application.getString(R.string.tPttThereIsNoOneToCall))
                        }
                        is PttSession.SessionKind.OneToOne -> {
                            callRemote(kind.remoteIdentity)
                        }
                    }
                }
                is PttSession.Some.Outgoing -> ensure {
                    when (val kind = session.sessionKind) {
                        is PttSession.SessionKind.Channel -> {
                            toaster.toastLongWhenInBackgroundOrForeground(application.getString(R.string.tPttThereIsNoOneToCall))
                        }
                        is PttSession.SessionKind.OneToOne -> {
                            ensure {
                                when (session.state) {
                                    State.Idle, State.Ending -> callRemote(kind.remoteIdentity)
                                    State.Initiated, State.Active -> {
                                        Log.d(TAG, "end")
                                        session.sdk.end()
                                        callRemote(kind.remoteIdentity)
                                    }
                                    State.Talking -> {
                                        Log.d(TAG, "end spurt")
                                        session.sdk.endTalkSpurt()
                                        Log.d(TAG, "end")
                                        session.sdk.end()
                                        callRemote(kind.remoteIdentity)
                                    }
                                }
                            }
                        }
                    }
                }
                is PttSession.Some.Incoming -> ensure {
                    // For an incoming session the caller's identity is used even on a channel, so
                    // the current speaker is the one called.
                    ensure {
                        when (session.state) {
                            State.Idle, State.Ending -> callRemote(session.remoteIdentity)
                            State.Initiated, State.Active, State.Talking -> {
                                Log.d(TAG, "end")
                                session.sdk.end()
                                callRemote(session.remoteIdentity)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only notifies observers; the session is left as it is.
     */
    private fun requestToShowPopup() {
        Log.d(TAG, "Requesting to show popup.")
        showDialogObservers.notifyObservers { it.showDialogRequested() }
    }

    /**
     * Builds a MISSED entry for a rejected call. A non-empty channelId gives a one-to-many entry
     * named after the channel; otherwise it is one-to-one, with the caller's user name as
     * channelName. userName holds the caller's display name in both cases.
     */
    private fun PushToTalk.PushToTalkEvents.PttIncomingCallEvent.mapToEntity(): PttCallLogEntity {
        return if (this.nano.channelId.length > 0) {
            PttCallLogEntity(
                sessionNo = settings.getStr(ESetting.ProvisioningUsername),
                type = PttSessionType.ONE_TO_MANY,
                callType = PttCallType.MISSED,
                channelName = channelId,
                userName = this.nano.callerIdentity.displayName
            )
        } else {
            PttCallLogEntity(
                sessionNo = settings.getStr(ESetting.ProvisioningUsername),
                type = PttSessionType.ONE_TO_ONE,
                callType = PttCallType.MISSED,
                channelName = this.nano.callerIdentity.userName,
                userName = this.nano.callerIdentity.displayName
            )
        }
    }

    /**
     * Returns null for None and Tentative, since only SDK sessions are logged. For one-to-one
     * kinds, channelName holds the remote username and userName the display name. For channels,
     * outgoing entries leave userName empty, while incoming ones use the caller's display name, or
     * the username when that is empty.
     */
    private fun PttSession.mapToEntity(): PttCallLogEntity? {
        return when (this) {
            is PttSession.None -> {
                Log.d(TAG, "Mapping none to call log.")
                null
            }

            is PttSession.Tentative -> {
                Log.d(TAG, "Tentative session, no need to create call history item.")
                null
            }

            is PttSession.Some.Outgoing -> PttCallLogEntity(
                sessionNo = settings.getStr(ESetting.ProvisioningUsername),
                type = getCallLogSessionType(this.sessionKind),
                callType = PttCallType.OUTGOING,
                channelName = when (val kind = this.sessionKind) {
                    is PttSession.SessionKind.Channel -> kind.channelId
                    is PttSession.SessionKind.OneToOne -> kind.remoteIdentity.username
                },
                userName = when (val kind = this.sessionKind) {
                    is PttSession.SessionKind.Channel -> ""
                    is PttSession.SessionKind.OneToOne -> kind.remoteIdentity.displayName
                }
            )

            is PttSession.Some.Incoming -> PttCallLogEntity(
                sessionNo = settings.getStr(ESetting.ProvisioningUsername),
                type = getCallLogSessionType(this.sessionKind),
                callType = PttCallType.INCOMING,
                channelName = when (val kind = this.sessionKind) {
                    is PttSession.SessionKind.Channel -> kind.channelId
                    is PttSession.SessionKind.OneToOne -> kind.remoteIdentity.username
                },
                userName = when (val kind = this.sessionKind) {
                    is PttSession.SessionKind.Channel -> if (this.remoteIdentity.displayName.isNotEmpty()) this.remoteIdentity.displayName else this.remoteIdentity.username
                    is PttSession.SessionKind.OneToOne -> kind.remoteIdentity.displayName
                }
            )
        }
    }

    /**
     * Clears the default channel whenever it is not provisioned. Example: default "ops" with
     * provisioned ["sales"] writes ""; an empty default is left alone. The 100 ms debounce waits
     * for both settings to settle.
     */
    private fun ensureDefaultChannelIsAmongProvisionedOnes() {
        Observables
            .combineLatest(rxSettings.pttDefaultChannel,
                        rxSettings.pttChannels
            )
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .subscribe({ (defaultChannel, provisionedChannels) ->
                val defaultChannelNotEmpty = defaultChannel.isNotEmpty()
                val defaultChannelIsAmongProvisioned = provisionedChannels.contains(defaultChannel)
                if (defaultChannelNotEmpty && defaultChannelIsAmongProvisioned.not()) {
                    Log.d(TAG, "$defaultChannel not among provisioned channels. Resetting to empty.")
                    settings.set(ESetting.PttDefaultChannel, "")
                }
            }, { CrashInDebug.with(TAG, it) })
            .addTo(compositeDisposable)
    }

    /**
     * Removes pinned channels that are not provisioned. Example: pinned [a, b] and provisioned [b,
     * c] leave {a} unprovisioned, so [b] is saved. toSet() drops duplicate pins and keeps
     * first-seen order, which the set difference also keeps.
     */
    private fun ensurePinnedChannelsAreAmongProvisionedOnes() {
        Observables
            .combineLatest(rxSettings.pttPinnedChannels,
                rxSettings.pttChannels
            )
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map { (pinned, provisioned) -> Pair(pinned.toSet(), provisioned.toSet()) }
            .subscribe({ (pinnedChannels, provisionedChannels) ->
                val notProvisionedPinnedChannels = pinnedChannels.minus(provisionedChannels)
                if (notProvisionedPinnedChannels.isNotEmpty()) {
                    Log.d(TAG, "$notProvisionedPinnedChannels not among provisioned channels. Removing from pinned channels.")
                    val correctedPinnedChannels = pinnedChannels.minus(notProvisionedPinnedChannels)
                    settings.set(ESetting.PttPinnedChannels, correctedPinnedChannels.toList())
                }
            }, { CrashInDebug.with(TAG, it) })
            .addTo(compositeDisposable)
    }

    /**
     * Listens for the hardware button broadcast named in intentFilter. audioPTTState 1 is a press
     * and 0 a release. A missing extra yields -17, which, like any other value, is reported and
     * then handled as a release because buttonDown stays false.
     */
    private inner class HardButtonBroadcastReceiver : BroadcastReceiver() {
        val intentFilter = IntentFilter("com.honeywell.intent.action.AUDIO_PTT_STATE_CHANGE")
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val extra = intent.getIntExtra("audioPTTState", -17/*Just some unexpected value*/)
                Log.d(TAG, "Hard button state: " + extra)
                var buttonDown = false
                when (extra) {
                    1 -> buttonDown = true
                    0 -> buttonDown = false
                    else -> CrashInDebug.with(TAG, "Unexpected value: " + extra)
                }

                if (buttonDown) {
                    handleHardButtonHold()
                } else {
                    handleHardButtonRelease()
                }
            }?: Log.w(TAG, "Intent is null.")
        }
    }

    /**
     * With no session, a press opens the default channel's dialog and at once acts as a tap,
     * creating the outgoing session in one step. Without a default channel, or with it disabled,
     * the press is ignored. In any other session the press is a plain tap.
     */
    private fun handleHardButtonHold() {
        Log.d(TAG, "Hard button pressed. $pttSession")
        ensure {
            if(pttSession is PttSession.None){
                val channel = defaultChannel
                if(channel.isNullOrEmpty()){
                    Log.w(TAG, "No default channel. Ignoring hard button.")
                } else if (disabledChannels.contains(channel)) {
                    Log.w(TAG, "Default channel is disabled. Ignoring hard button.")
                } else {
                    openDialogForChannel(channel)
                    handleTapHold()
                }
            } else {
                handleTapHold()
            }
        }
    }

    /**
     * A release in None is ignored because handleTapRelease() reports None as unexpected, as
     * happens after a press that was ignored for lack of a default channel.
     */
    private fun handleHardButtonRelease() {
        Log.d(TAG, "Hard button released. $pttSession")
        ensure {
            if(pttSession is PttSession.None) {
                // ignoring
            } else {
                handleTapRelease()
            }
        }
    }

    /**
     * These read the settings on every access rather than caching, so the values follow settings
     * changes immediately.
     */
    val allChannels: List<String> get() = settings.getList(ESetting.PttChannels, String::class.java)
    private val disabledChannels: Set<String> get() = settings.getList(ESetting.PttDisabledChannels, String::class.java).toSet()
    private val enabledChannels: List<String> get() = allChannels - disabledChannels
    private val defaultChannel: String? get() = settings.getStr(ESetting.PttDefaultChannel)

    /**
     * Bundles the latest value of each combined source so the debounced subscriber can pass them
     * to configurePttService.
     */
    internal class ConfigurationData(
        val sipStackManager: SipStackManager,
        val pttEnabled: Boolean,
        val primaryAccount: Account?,
        val unicastPort: Int,
        val unicastIpRanges: List<PttUnicastIpRange>
    )
}

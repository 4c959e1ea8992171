/*
 * Keeps the calls in progress in the order they were added and passes each change to listeners
 * through a weak observer set. PhoneController calls add, update and remove from main-thread
 * posts, so the list and the listeners see changes in event order.
 */
package com.lanvino.common.controller.phone.callsapi

import android.support.annotation.MainThread

import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.util.SyncObservableDelegate

/** The calls in progress and their listeners (held weakly); the phone controller keeps it on the main thread. */
class CallsApi {

    private val listeners = SyncObservableDelegate<ICallsApiListener>()
    private val calls = mutableListOf<CallInfo>()

    fun addListener(listener: ICallsApiListener) = listeners.attachWeakObserver(listener)

    fun removeListener(listener: ICallsApiListener) = listeners.detachObserver(listener)

    /**
     * Returns a copy, so callers can iterate while later events change the list.
     */
    fun getCalls(): List<CallInfo> = calls.toList()

    /** The call that rings here, not answered yet. */
    fun getIncomingCall(): CallInfo? = calls.firstOrNull { it.state == CallInfo.ECallState.INCOMING }

    fun getActiveCall(): CallInfo? = calls.firstOrNull { it.state == CallInfo.ECallState.ACTIVE }

    /** Answers the incoming call, if any. */
    fun answer() {
        // Answers only the first INCOMING call, and does nothing when there is none. The state
        // itself changes when the SDK's Connected event arrives.
        getIncomingCall()?.callData?.sdkCall?.Answer()
    }

    @MainThread
    fun add(call: CallInfo) {
        calls.add(call)
        listeners.notifyObservers { it.onNewCall(call, call.isAutoAnswer) }
    }

    @MainThread
    fun update(call: CallInfo) {
        listeners.notifyObservers { it.onCallUpdated(call) }
        if (call.state == CallInfo.ECallState.ACTIVE) {
            listeners.notifyObservers { it.onActiveCallChanged(call) }
        }
    }

    @MainThread
    fun remove(call: CallInfo) {
        calls.remove(call)
        listeners.notifyObservers { it.onCallEnded(call, calls.isEmpty()) }
    }

    fun notifyOutputChanged(output: EPhoneAudioOutput) =
        listeners.notifyObservers { it.onOutputChanged(output) }
}

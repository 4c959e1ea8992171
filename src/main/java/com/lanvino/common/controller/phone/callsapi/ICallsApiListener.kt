/*
 * Callbacks fired by CallsApi as calls are added, updated and removed, and when the audio output
 * changes.
 */
package com.lanvino.common.controller.phone.callsapi

import com.lanvino.common.controller.phone.EPhoneAudioOutput

/** Call events, on the main thread. */
interface ICallsApiListener {
    fun onNewCall(call: CallInfo, autoAnswer: Boolean)
    fun onCallUpdated(call: CallInfo)
    fun onActiveCallChanged(call: CallInfo)
    fun onCallEnded(call: CallInfo, lastCall: Boolean)
    fun onOutputChanged(newDevice: EPhoneAudioOutput)
    fun onCallRecordingStatusChanged()
    fun onCallRecordingStartRequested()
}

/**
 * Empty bodies for every callback, so a listener can extend this class and override only the
 * events it needs.
 */
open class CallsApiAdapter : ICallsApiListener {
    override fun onNewCall(call: CallInfo, autoAnswer: Boolean) {}
    override fun onCallUpdated(call: CallInfo) {}
    override fun onActiveCallChanged(call: CallInfo) {}
    override fun onCallEnded(call: CallInfo, lastCall: Boolean) {}
    override fun onOutputChanged(newDevice: EPhoneAudioOutput) {}
    override fun onCallRecordingStatusChanged() {}
    override fun onCallRecordingStartRequested() {}
}

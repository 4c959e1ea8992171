package com.lanvino.common.pushtotalk

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import com.lanvino.common.util.Log

/**
 * [PhoneStateListener] that will end current PTT session if regular native call appears.
 *
 * @param [owner]: PttConversations instance
 */
internal class PttPhoneStateListener(private val owner: PttConversations) : PhoneStateListener() {

    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        super.onCallStateChanged(state, incomingNumber)
        Log.d("PttConversations", "Native call state change: $state")

        // Only ringing ends the session; off-hook and idle states are logged and otherwise
        // ignored.
        if (TelephonyManager.CALL_STATE_RINGING == state) {
            Log.d("PttConversations", "new native call, ptt session will be ended.")
            owner.terminateSession()
        }
    }
}

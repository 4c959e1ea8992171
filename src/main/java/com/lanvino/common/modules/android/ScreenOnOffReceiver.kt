/*
 * A volatile flag, readable from any thread, follows screen-on and screen-off broadcasts. It
 * starts as true, so it reads on until the first screen-off arrives.
 */
package com.lanvino.common.modules.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvino.common.util.Log

/** Knows whether the screen is on. */
class ScreenOnOffReceiver : BroadcastReceiver() {

    @Volatile
    var isScreenOn = true
        private set

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> isScreenOn = true
            Intent.ACTION_SCREEN_OFF -> isScreenOn = false
        }
        Log.d("ScreenOnOffReceiver", "screen on: $isScreenOn")
    }
}

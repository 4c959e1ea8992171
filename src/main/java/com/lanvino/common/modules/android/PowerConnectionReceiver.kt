package com.lanvino.common.modules.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanvino.common.util.Log

/** Logs when the charger is plugged in or out. */
class PowerConnectionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("PowerConnectionReceiver", intent.action.toString())
    }
}

package com.lanvino.common.modules.android

import com.lanvino.common.util.Log

/** Logs through which component (a push, a receiver...) the platform entered the app. */
object EntryPointTracker {

    fun track(entryPoint: String) {
        Log.i("EntryPointTracker", "Entered through $entryPoint")
    }
}

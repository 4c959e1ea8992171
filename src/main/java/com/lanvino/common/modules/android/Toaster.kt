package com.lanvino.common.modules.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Shows long toasts from any thread. */
class Toaster(context: Context) {

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Shows [text] only while the user sees the app. */
    fun toastLongWhenInForeground(text: String) {
        if (BackgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.FOREGROUND) {
            toastLongWhenInBackgroundOrForeground(text)
        }
    }

    fun toastLongWhenInBackgroundOrForeground(text: String) {
        mainHandler.post { Toast.makeText(appContext, text, Toast.LENGTH_LONG).show() }
    }
}

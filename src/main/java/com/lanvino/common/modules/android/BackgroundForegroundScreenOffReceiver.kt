package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Feeds [BackgroundOrForegroundObservable]: the app comes to the foreground when one of its
 * activities starts, and goes to the background when the last one stops or the screen turns off.
 */
class BackgroundForegroundScreenOffReceiver : BroadcastReceiver(), Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            BackgroundOrForegroundObservable.update(BackgroundOrForegroundState.BACKGROUND)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        BackgroundOrForegroundObservable.update(BackgroundOrForegroundState.FOREGROUND)
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities = maxOf(0, startedActivities - 1)
        if (startedActivities == 0) BackgroundOrForegroundObservable.update(BackgroundOrForegroundState.BACKGROUND)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

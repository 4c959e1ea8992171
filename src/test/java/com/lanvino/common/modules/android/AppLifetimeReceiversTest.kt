/*
 * Checks that AppLifetimeReceivers, built with its three receivers, drives
 * BackgroundOrForegroundObservable. Starting an activity moves the app to foreground, and a
 * screen-off broadcast moves it to background even while the activity is still started. The stream
 * must carry exactly four transitions, in order.
 */
package com.lanvino.common.modules.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLifetimeReceiversTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun foregroundWhileAnActivityIsStartedUntilTheScreenGoesOff() {
        // The instance is not kept; building it is the step under test.
        AppLifetimeReceivers(app, BackgroundForegroundScreenOffReceiver(), ScreenOnOffReceiver(), PowerConnectionReceiver())
        val states = BackgroundOrForegroundObservable.getObservable().test()

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(BackgroundOrForegroundState.FOREGROUND, BackgroundOrForegroundObservable.currentState)

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Broadcasts are delivered only when the main looper runs.
        shadowOf(app.mainLooper).idle()
        assertEquals(BackgroundOrForegroundState.BACKGROUND, BackgroundOrForegroundObservable.currentState)

        activity.pause().stop()
        // Stopping the first activity adds no value, since the state is already background. This
        // new activity adds foreground on start and background on stop, giving the four values
        // below.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        states.assertValues(BackgroundOrForegroundState.FOREGROUND, BackgroundOrForegroundState.BACKGROUND,
                BackgroundOrForegroundState.FOREGROUND, BackgroundOrForegroundState.BACKGROUND)
    }
}

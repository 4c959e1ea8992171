/*
 * Everything is registered once, in the constructor. The foreground tracker gets both activity
 * lifecycle callbacks and screen-off broadcasts. The screen and power receivers each get one
 * filter carrying two actions.
 */
package com.lanvino.common.modules.android

import android.app.Application
import android.content.Intent
import android.content.IntentFilter

/** Registers, for the app's whole life, the receivers of screen, power and foreground changes. */
class AppLifetimeReceivers(
    application: Application,
    backgroundForeground: BackgroundForegroundScreenOffReceiver,
    screenOnOff: ScreenOnOffReceiver,
    power: PowerConnectionReceiver
) {
    init {
        application.registerActivityLifecycleCallbacks(backgroundForeground)
        // Screen-off alone switches the state to BACKGROUND, even while activities are still
        // started.
        application.registerReceiver(backgroundForeground, IntentFilter(Intent.ACTION_SCREEN_OFF))
        application.registerReceiver(screenOnOff, IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) })
        application.registerReceiver(power, IntentFilter(Intent.ACTION_POWER_CONNECTED).apply { addAction(Intent.ACTION_POWER_DISCONNECTED) })
    }
}

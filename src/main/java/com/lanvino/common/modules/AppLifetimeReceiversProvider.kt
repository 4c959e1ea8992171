/*
 * Builds a new AppLifetimeReceivers on each call. It gets fresh background/foreground and power
 * receivers, but shares the graph's screenOnOffReceiver. It is not registered for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.AppLifetimeReceivers
import com.lanvino.common.modules.android.BackgroundForegroundScreenOffReceiver
import com.lanvino.common.modules.android.PowerConnectionReceiver

internal object AppLifetimeReceiversProvider : (() -> AppLifetimeReceivers)
{
	override fun invoke(): AppLifetimeReceivers
	{
		return AppLifetimeReceivers(BriaGraph.application,
									BackgroundForegroundScreenOffReceiver(),
									BriaGraph.screenOnOffReceiver,
									PowerConnectionReceiver())
	}
}

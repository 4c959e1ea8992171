/*
 * Starts the app process: it flags debug builds from the manifest's debuggable bit, records the
 * current locale, initialises the object graph, reads two graph members so they exist from launch,
 * saves any existing push token and starts the controllers' service. getInstance works only after
 * onCreate has set the instance. On a configuration change, locale listeners hear of it only when
 * the locale really differs, and configuration listeners hear of it every time.
 */
package com.lanvino.common

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.push_old.PushMessageHelper
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.ui.ConfigurationChangeNotifier
import com.lanvino.common.ui.LocaleChangeNotifier
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log

import java.util.Locale

/**
 * The app: sets up the object graph, builds what must live from the start and starts the controllers' service.
 */
class BriaApplication : Application() {

	@Volatile
	private var initComplete = false
	private lateinit var locale: Locale

	override fun onCreate() {
		super.onCreate()
		instance = this
		Log.d(TAG, "onCreate")
		ClientConfig.get().setDebugMode(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
		locale = AndroidUtils.getCurrentLocale(this)

		BriaGraph.init(this)
		BriaGraph.appLifetimeReceivers
		BriaGraph.onboardingModule
		PushMessageHelper.saveExistingPushToken()
		AndroidUtils.startServiceCompat(this, Intent(this, ModuleClassFinder.instance.serviceClass), TAG)
		// Set last, and volatile, so a thread that reads true also sees every step above as done.
		initComplete = true
	}

	fun isBriaAppInitComplete(): Boolean = initComplete

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		val newLocale = AndroidUtils.getCurrentLocale(this)
		if (newLocale != locale) {
			locale = newLocale
			LocaleChangeNotifier.notifyLocaleChanged()
		}
		ConfigurationChangeNotifier.notify(newConfig)
	}

	companion object {
		private const val TAG = "BriaApplication"
		private lateinit var instance: BriaApplication

		@JvmStatic
		fun getInstance(): BriaApplication = instance
	}
}

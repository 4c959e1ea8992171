/*
 * An Android service that sets up the controllers in onCreate. It creates the SIP stack and a
 * registration manager over the accounts, and reads a list of BriaGraph properties in order before
 * ControllerObservable reports the controllers ready. onStartCommand passes each intent that has
 * an action to the notifications handler once the controllers are ready. onDestroy stops
 * registration.
 */
package com.lanvino.common.util

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.RegistrationManager
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The app's service: starts the SIP stack and publishes it, registers the accounts through it, and tells the
 * controllers' observers that the controllers are ready.
 */
class ControllersService : Service() {

	private lateinit var registrationManager: RegistrationManager

	override fun onCreate() {
		super.onCreate()
		Log.d(TAG, "onCreate")
		// Set first so get() returns this service while the controllers are being set up.
		instance = this
		val sipStackManager = SipStackManager()
		registrationManager = RegistrationManager(this, BriaGraph.accounts as Accounts, sipStackManager.sipPhone)
		BriaGraph.remoteSyncMessages.onStackManagerInitialized(sipStackManager)
		BriaGraph.xmppChats
		BriaGraph.xmppBuddies
		BriaGraph.buddyRequests
		// Registration starts before the stack is published and before the controllers are
		// reported ready.
		registrationManager.start()
		SipStackManagerInstanceObservable.publish(sipStackManager)
		BriaGraph.remoteSyncCallLog
		BriaGraph.phoneCtrl
		BriaGraph.pttScreen
		BriaGraph.notificationsHandler
		BriaGraph.notificationMention
		// Observers are told only after the stack, the registration and the reads above.
		ControllerObservable.notifyControllersReady()
		BriaGraph.notificationsHandler.createTemporaryStatus(this)
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		Log.d(TAG, "onStartCommand ${intent?.action}")
		if (intent?.action != null) {
			// the handler's helpers exist once it has heard that the controllers are ready
			ControllerObservable.getObservable().observeOn(AndroidSchedulers.mainThread())
					.subscribe { BriaGraph.notificationsHandler.handleActions(intent) }
		}
		// Sticky: the platform restarts the service after killing it, with a null intent, which
		// the action check skips.
		return START_STICKY
	}

	override fun onDestroy() {
		Log.d(TAG, "onDestroy")
		registrationManager.destroy()
		instance = null
		super.onDestroy()
	}

	override fun onBind(intent: Intent?): IBinder? = null

	companion object {
		private const val TAG = "ControllersService"

		@Volatile
		private var instance: ControllersService? = null

		@JvmStatic
		fun get(): ControllersService? = instance
	}
}

package com.lanvino.voip.ui.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.View

import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.BriaVoipServiceIntent
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.customizers.CustomizerFactory
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.misc.createBadgeInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The launcher: a tab per top-level screen, each shown alone in the screen container when its tab is chosen.
 */
class MainActivity : AbstractActivity(), ISettingsObserver {

	/** The top-level screens with their tab titles. */
	private val tabs = listOf(contactsScreen() to R.string.tab_contacts, EScreenList.CALL_LOG to R.string.tab_call_log)

	/** The contacts list of the team feature, or of BroadWorks when that is on, else the plain one. */
	private fun contactsScreen() = when {
		BriaGraph.settings.getBool(ESetting.FeatureX) -> EScreenList.TEAMS_CONTACTS
		BriaGraph.broadWorksModule.isBroadworksFullEnabled() -> EScreenList.BROADWORKS_CONTACTS
		else -> EScreenList.CONTACTS
	}

	private val tabLayout by lazy { findViewById<TabLayout>(R.id.main_tabs)!! }
	private var voicemailCount: Disposable? = null

	override fun getCustomizerFactory(): CustomizerFactory = BriaGraph.abstractCustomizerFactory

	override fun getContentLayout() = R.layout.main_activity

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		tabs.forEach { (_, title) -> tabLayout.addTab(tabLayout.newTab().setText(title), false) }
		val onboarding = onboardingScreen()
		if (onboarding != null) {
			tabLayout.visibility = View.GONE
			// the onboarding screen's login ends onboarding: the tabs then show as on a new start
			BriaGraph.settings.attachWeakObserver(this, setOf(ESetting.ProvisioningState))
		}
		if (savedInstanceState == null && onboarding != null) {
			mCoordinator.flow().goToRoot(onboarding)
			// from M on the module leaves registering to the app (below M its start registers)
			if (onboarding == EScreenList.AIRATEL_WEB_VIEW && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				BriaGraph.onboardingModule.registerDevice()
			}
		} else if (savedInstanceState == null) {
			showTab(0)
		}
		tabLayout.getTabAt(savedInstanceState?.getInt(SELECTED_TAB) ?: 0)?.select()
		tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
			override fun onTabUnselected(tab: TabLayout.Tab) {}
			override fun onTabReselected(tab: TabLayout.Tab) {}
		})
		voicemailCount = BriaGraph.mwi.getTotalCountOfNewMessagesObservableWithInitialValue()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { showVoicemailBadge(createBadgeInfo(it, this)) }
		if (savedInstanceState == null && onboarding == null) handleNotificationAction(intent)
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		handleNotificationAction(intent)
	}

	/** What a notification's tap or button asks of the launcher: call back the missed call, or the tab it is about. */
	private fun handleNotificationAction(intent: Intent) {
		when (intent.action) {
			"FAST_SHORTCUT_ACTION_CALL" -> {
				val number = intent.data?.schemeSpecificPart?.substringBefore('?') ?: return
				BriaGraph.phoneCtrl.call(number, intent.getStringExtra("EXTRA_CALL_ACCOUNT"), "", CallData.ECallType.Generic)
				if (intent.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false)) {
					startService(Intent(this, ModuleClassFinder.instance.serviceClass).setAction(BriaVoipServiceIntent.ACTION_CALL_LOG_DISMISS))
				}
			}
			"NOTIFICATION_VOIP_MISSED_CALL", "NOTIFICATION_VOIP_VOICE_MAIL" -> selectTab(EScreenList.CALL_LOG)
			"NOTIFICATION_NEW_BUDDY_REQUEST" -> selectTab(contactsScreen())
		}
	}

	private fun selectTab(screen: EScreenList) = tabLayout.getTabAt(tabs.indexOfFirst { it.first == screen })?.select()

	override fun onSettingsChanged(changedSettings: Set<ESetting>) = runOnUiThread {
		if (tabLayout.visibility == View.GONE && !isDestroyed && BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn) {
			BriaGraph.settings.detachObserver(this)
			tabLayout.visibility = View.VISIBLE
			showTab(tabLayout.selectedTabPosition)
		}
	}

	override fun onDestroy() {
		BriaGraph.settings.detachObserver(this)
		voicemailCount?.dispose()
		super.onDestroy()
	}

	/** The voicemail count sits on the call log tab, after its title. */
	private fun showVoicemailBadge(badge: BadgeInfo?) {
		val index = tabs.indexOfFirst { it.first == EScreenList.CALL_LOG }
		val tab = tabLayout.getTabAt(index) ?: return
		val title = getString(tabs[index].second)
		tab.text = if (badge == null) title else "$title ${badge.text}"
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putInt(SELECTED_TAB, tabLayout.selectedTabPosition)
	}

	/**
	 * The onboarding web screen while onboarding is on and not complete (the device registered, or the
	 * provisioning login done): with device registration the one that registers, else the generic one when a
	 * provisioning server is known, else the one whose page hands over the server and credentials.
	 */
	private fun onboardingScreen(): EScreenList? {
		val settings = BriaGraph.settings
		return when {
			!settings.getBool(ESetting.FeatureOnboarding) || BriaGraph.onboardingModule.isRegisterDeviceComplete()
					|| BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn -> null
			settings.getBool(ESetting.FeatureDeviceRegistration) -> EScreenList.AIRATEL_WEB_VIEW
			settings.getStr(ESetting.ProvisioningServerUrl).isNotEmpty() -> EScreenList.ONBOARDING_WEB_VIEW
			else -> EScreenList.LUCKY_MOBILE_WEB_VIEW
		}
	}

	private fun showTab(position: Int) = mCoordinator.flow().goToRoot(tabs[position].first)

	companion object {
		private const val SELECTED_TAB = "selected_tab"
	}
}

/*
 * Each node is a synchronized lazy, so it is built once even when several threads read it first at
 * the same time. Initializers read other nodes, so building one builds its dependencies first,
 * whatever order they are declared in: buddies builds xmppBuddies, which attaches to the roster
 * aggregator and subscribes to account removals. Some nodes take a provider value as their
 * initializer function. registerForShutdown and shutdown share the object's monitor.
 */
package com.lanvino.common.modules

import android.app.Application
import android.content.ContentResolver
import android.support.v4.app.NotificationManagerCompat

import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.mwi.IMwi
import com.lanvino.common.controller.accounts.core.mwi.Mwi
import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.calllog.CallReminders
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.remotesync.messaging.RemoteSyncMessagesModule
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.provisioning.core.processors.PttProcessor
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.XmppChats
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.ScreenOnOffReceiver
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.notification.NotificationMention
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.uiframework.customizers.CustomizerFactory
import com.lanvino.common.util.AccountsRx
import com.lanvino.common.util.device.Device
import com.lanvino.common.util.rx.RxSettings
import com.lanvino.common.util.rx.RxSettingsOwner
import com.lanvino.common.xmpp.XmppRosterEventAggregator

import java.util.concurrent.Executors

/**
 * The app's object graph: each node is built the first time it is read, the application being set first by
 * [init]. Nodes registered with [registerForShutdown] are shut down, last built first, by [shutdown].
 */
object BriaGraph {

	/**
	 * Reading any node whose initializer uses application before init throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var application: Application
		private set

	private val shutdownSteps = mutableListOf<() -> Unit>()

	fun init(application: Application) {
		// Calling init again replaces application, but nodes already built keep the one they were
		// built with.
		this.application = application
	}

	/**
	 * Settings.get returns the shared instance, so this node is the same object other callers get
	 * for the same application context.
	 */
	val settings: Settings by lazy { Settings.get(application) }
	val rxSettings by lazy { RxSettings(settings) }
	val rxSettingsOwner by lazy { RxSettingsOwner(settings) }
	val accounts: IAccounts by lazy { Accounts.get(application) }
	val accountsRx by lazy { AccountsRx(accounts) }
	/**
	 * The first read also builds accounts and accountsRx.
	 */
	val mwi: IMwi by lazy { Mwi(accounts, accountsRx) }
	val xmppRosterEventAggregator by lazy { XmppRosterEventAggregator() }

	val broadWorksModule by lazy { BroadworksModule(settings) }
	val contactsApi by lazy { ContactsApi(application.contentResolver) }
	/** The platform's contacts database, reached through the content resolver. */
	val contactsDB: ContentResolver by lazy { application.contentResolver }
	val favoritesApi by lazy { FavoritesApi(application) }
	val sipBuddyAccounts by lazy { SipBuddyAccounts(accounts) }
	val sipBuddies by lazy { SipBuddies(contactsApi, sipBuddyAccounts) }
	/**
	 * Reads xmppBuddies, which is declared further down. That works with lazy, because only the
	 * order of first reads matters.
	 */
	val buddies by lazy { Buddies(xmppBuddies, sipBuddies) }
	val teams by lazy { TeamsModule() }
	val licenseController by lazy { LicenseController() }
	val ldapModule by lazy { LdapModule(settings) }
	val genbandContactModule: GenbandContactModule? by lazy { GenbandContactModule() }
	val bwServiceMgtController by lazy { BWServiceMgtController() }
	/**
	 * CallLogApiProvider is passed as the lazy initializer function and runs once.
	 */
	val callLogApi: CallLogApi by lazy(CallLogApiProvider)
	val remoteSyncCallLog by lazy(RemoteSyncCallLogProvider)
	/**
	 * The first read builds accounts, settings and callLogApi before the controller.
	 */
	val phoneCtrl by lazy { PhoneController(SipStackManagerInstanceObservable.getObservable(), accounts, settings, callLogApi) }

	val device by lazy { Device() }
	val networkModule by lazy { NetworkModule(application) }
	val systemServices by lazy { SystemServices(application) }
	val toaster by lazy { Toaster(application) }
	val crashlytics by lazy { Crashlytics() }
	val permissionChecker by lazy { PermissionChecker(application) }
	val screenOnOffReceiver by lazy { ScreenOnOffReceiver() }
	val appLifetimeReceivers by lazy(AppLifetimeReceiversProvider)
	val abstractCustomizerFactory by lazy { CustomizerFactory(settings) }
	val pttConversations by lazy(PttConversationsProvider)
	val pttScreen by lazy(PttScreenProvider)
	val pttCallLog by lazy { PttCallLog(CallLogDatabase.get(application).pttCallLogDao(), settings) }
	val onboardingModule by lazy(OnboardingModuleProvider)
	/**
	 * The provisioning core gets one processor, PttProcessor.
	 */
	val provisioning: IProvisioning by lazy { Provisioning(settings, listOf(PttProcessor())) }

	val imData by lazy { ImData(application) }
	val chatApi by lazy {
		// chatRoomApi is set inside also, before lazy publishes the value, so every reader of
		// chatApi finds it already set. The initializer creates a single-thread scheduled executor
		// for the chat-room API.
		ChatApi(imData.chatRepo).also { it.chatRoomApi = ChatRoomApiImpl(it, imData.chatRepo, application, accounts, Executors.newSingleThreadScheduledExecutor()) }
	}
	val isComposingSource by lazy { IsComposingSource() }
	val xmppChats by lazy { XmppChats(accounts, chatApi, imData.chatRepo, isComposingSource) }
	/** The rosters, fed by the roster events; an account's roster goes with the account. */
	val xmppBuddies by lazy {
		XmppBuddies().also { b ->
			xmppRosterEventAggregator.getObservable().attachWeakObserver(b)
			accountsRx.removedAccountsObservable.subscribe { b.removeRoster(it.identifier) }
		}
	}
	val buddyRequests by lazy {
		BuddyRequests().also { r ->
			xmppRosterEventAggregator.getObservable().attachWeakObserver(r)
			// When an account is removed, its pending buddy requests are dropped by its
			// identifier.
			accountsRx.removedAccountsObservable.subscribe { r.removeAccount(it.identifier) }
		}
	}
	val remoteSyncMessages by lazy { RemoteSyncMessagesModule(application, accounts, imData) }

	val notificationManager by lazy { NotificationManagerCompat.from(application) }
	val ownPresenceManager by lazy { OwnPresenceManager() }
	val callReminders by lazy { CallReminders(application) }
	val remoteDebugController by lazy { RemoteDebugController() }
	val notificationsHandler by lazy(NotificationsHandlerProvider)
	val notificationMention by lazy {
		// registerForShutdown returns its argument, so the lazy value is the NotificationMention
		// itself. Its channel is created before registration, and destroy runs at shutdown.
		registerForShutdown(NotificationMention(application, settings, notificationManager).also { it.createNotificationChannel() }, NotificationMention::destroy)
	}

	/** Records [step] to run on [instance] at [shutdown]; returns [instance]. */
	@Synchronized
	fun <T> registerForShutdown(instance: T, step: (T) -> Unit): T {
		// The instance is captured in a closure, so the list holds untyped steps of differing
		// types.
		shutdownSteps.add { step(instance) }
		return instance
	}

	@Synchronized
	fun shutdown() {
		// Steps run in reverse order of registration: if A was registered and then B, B's step
		// runs first.
		shutdownSteps.asReversed().forEach { it() }
		// Clearing means a second shutdown runs nothing. Nodes already built stay built, so
		// reading notificationMention again returns the same instance and does not register it
		// again.
		shutdownSteps.clear()
	}
}

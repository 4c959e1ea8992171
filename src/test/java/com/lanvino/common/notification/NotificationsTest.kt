/*
 * Starts the controllers service under Robolectric, registers one SIP account, and checks the
 * notifications the running program posts for calls, missed calls, voicemail, remote debugging and
 * file transfers. ServiceStarted sets this up before each test and undoes it afterwards: it
 * restores the settings the tests change, marks the call log read, removes the account, destroys
 * the service and clears the registrar. Tests find notifications by exact title with posted, hand
 * notification actions back to the service with send, and poll for asynchronous results with
 * waitFor, which drains the main looper on each round.
 */
package com.lanvino.common.notification

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.ContactsContract

import com.android.providers.contacts.ContactsProvider2
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import com.lanvino.voip.ui.main.MainActivity
import com.rendator.sdk.SipCallApi
import com.rendator.sdk.VoicemailServer
import com.rendator.sdk.standin.Registrar

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

import java.util.concurrent.TimeUnit

/**
 * The running program: the service started, an account registered on the SIP stand-in. The app's graph lives as long
 * as the process and keeps the application of its first test, so a job that reaches the platform through that
 * context (an activity it starts, an alarm) is tested in a class of its own: each test class gets its own JVM.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServiceStarted {

	/**
	 * Built in start and reused afterwards, so later intents reach the same service instance as
	 * further start commands.
	 */
	protected lateinit var service: ServiceController<ControllersService>
	protected lateinit var account: Account
	/**
	 * Cast to the concrete Accounts because the tests call its addAccount, updateAccount and
	 * removeAccount.
	 */
	protected val accounts get() = BriaGraph.accounts as Accounts
	protected val calls get() = BriaGraph.phoneCtrl.callsApi

	@Before
	fun start() {
		// The service is built from the intent the application had already started, then created
		// and given start command 1; send and the call-back test use start IDs 2 and 3.
		service = Robolectric.buildService(ControllersService::class.java,
				shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).create().startCommand(0, 1)
		// The registrar must know this user and password before the account below tries to
		// register with them.
		Registrar.SIP.addUser("sip.test", "bob", "secret")
		account = accounts.addAccount(EAccountType.Sip, mapOf(EAccountSetting.UserName to "bob", EAccountSetting.Domain to "sip.test",
				EAccountSetting.Password to "secret", EAccountSetting.VMNumber to "*97"))
		// Registration is asynchronous, so every test begins only once the account reports
		// Registered.
		waitFor("registered") { account.state == ERegistrationState.Registered }
	}

	@After
	fun stop() {
		// Switches every setting a test here turns off back on, and the other setting back off,
		// because the graph and its settings outlast the test.
		BriaGraph.settings[ESetting.NotificationsEnabled] = true
		listOf(ESetting.NotificationsRemoteDebugEnabled, ESetting.NotificationsUseHeadsUp, ESetting.NotificationsMissedCallEnabled).forEach { BriaGraph.settings[it] = true }
		BriaGraph.settings[ESetting.BroadWorksEnabled] = false
		// Marking the log read keeps one test's missed calls from counting as unread in the next.
		BriaGraph.callLogApi.markAllRead().blockingGet()
		accounts.removeAccount(account)
		service.destroy()
		Registrar.SIP.clear()
	}

	/**
	 * Titles must match exactly, so a counted title such as "2 file transfers in progress" has to
	 * be passed whole. Returns the first match, or null.
	 */
	protected fun posted(title: String): Notification? = shadowOf(BriaGraph.systemServices.notificationManager).allNotifications
			.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

	/**
	 * Robolectric does not run a PendingIntent's target. Instead, the Intent saved inside it is
	 * delivered to the service as start command 2, the path a notification action takes in these
	 * tests.
	 */
	protected fun send(pendingIntent: PendingIntent) {
		service.withIntent(shadowOf(pendingIntent).savedIntent).startCommand(0, 2)
	}

	/**
	 * Polls for up to five seconds, draining the main looper before each check so posted work can
	 * run. A null or false result counts as not ready. Any other value is returned, so a Boolean
	 * block yields true and a nullable block yields the found value, ready for use without a null
	 * check.
	 */
	protected fun <T> waitFor(what: String, value: () -> T?): T {
		val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
		while (true) {
			shadowOf(Looper.getMainLooper()).idle()
			value()?.takeIf { it != false }?.let { return it }
			// Fails with the description once the deadline has passed; until then it sleeps 20 ms
			// between rounds.
			assertTrue("timed out waiting for $what", System.nanoTime() < deadline)
			Thread.sleep(20)
		}
	}
}

/** The notifications as the running program posts them. */
class NotificationsTest : ServiceStarted() {

	@Test
	fun incomingCallPostsItsNotificationAndDeclineEndsTheCall() {
		SipCallApi.CallFromOutside("alice@sip.test", "Alice", "bob@sip.test")
		// The caller's display name becomes the notification text.
		val incoming = waitFor("incoming call") { posted("Incoming call") }
		assertEquals("Alice", incoming.extras.getString(Notification.EXTRA_TEXT))

		// The action is found by its visible title and its intent goes through send. The test then
		// expects the call list to empty and the incoming-call notification to be cancelled.
		send(incoming.actions.first { it.title == "Decline" }.actionIntent)
		waitFor("call ended") { calls.getCalls().isEmpty() }
		assertNull(posted("Incoming call"))
	}

	@Test
	fun unansweredCallPostsTheMissedCallAndDismissingItMarksTheLogRead() {
		val caller = SipCallApi.CallFromOutside("alice@sip.test", "Alice", "bob@sip.test")
		waitFor("incoming call") { posted("Incoming call") }
		// Ending from the caller's side before anyone answers is what turns this into a missed
		// call, replacing the incoming-call notification.
		caller.End()

		val missed = waitFor("missed call") { posted("Missed call") }
		assertNull(posted("Incoming call"))
		// The delete intent is what a dismissal would send. It must clear the notification and
		// leave zero unread missed calls in the log.
		send(missed.deleteIntent)
		waitFor("missed call cleared") { posted("Missed call") == null }
		assertEquals(0, BriaGraph.callLogApi.getCountOfUnreadMissedCalls().blockingFirst())
	}

	@Test
	fun turningThePhoneFaceDownSilencesTheIncomingCallWithoutHeadsUp() {
		// With heads-up off and the screen not interactive, the call is expected on the
		// without-heads-up channel asserted below.
		BriaGraph.settings[ESetting.NotificationsUseHeadsUp] = false
		shadowOf(BriaGraph.systemServices.powerManager).setIsInteractive(false)
		val sensors = BriaGraph.application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		// The gravity sensor has to be registered with the shadow SensorManager so the program has
		// a sensor to listen to and the events below reach it.
		val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY).also { shadowOf(sensors).addSensor(it) }
		val caller = SipCallApi.CallFromOutside("alice@sip.test", "Alice", "bob@sip.test")
		assertEquals("incoming_calls_without_headsup_channel_id_updated", waitFor("incoming call") { posted("Incoming call") }.channelId)

		// Gravity along z goes from positive to negative, that is from face up to face down. The
		// program must then repost the call on the silent channel without heads-up.
		for (z in listOf(9.8f, -9.8f)) shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 0f, z)).build())
		waitFor("silent channel") { posted("Incoming call")?.channelId == "incoming_calls_silent_without_headsup_channel_id" }
		// The call is ended here because stop does not end calls, and the next test expects none.
		caller.End()
		waitFor("call ended") { calls.getCalls().isEmpty() }
	}

	@Test
	fun callerFoundAmongTheContactsIsNotRepostedOnceTheCallHasEnded() {
		// Installs the platform contacts provider and grants its permissions, so contactsApi can
		// store contacts and look callers up among them.
		Robolectric.setupContentProvider(ContactsProvider2::class.java, ContactsContract.AUTHORITY)
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
		BriaGraph.contactsApi.add("Alice", "Smith", listOf("alice"), null)
		BriaGraph.contactsApi.add("Carl", "Jones", listOf("carl"), null)
		// Collects the text of every incoming-call notification, so a stale or duplicate
		// notification would show up in the list.
		fun incomingTexts() = shadowOf(BriaGraph.systemServices.notificationManager).allNotifications
				.filter { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Incoming call" }.map { it.extras.getString(Notification.EXTRA_TEXT) }

		val alice = SipCallApi.CallFromOutside("alice@sip.test", "Alice", "bob@sip.test")
		waitFor("incoming call") { posted("Incoming call") }
		val carl = SipCallApi.CallFromOutside("carl@sip.test", "Carl", "bob@sip.test")
		waitFor("second call") { calls.getCalls().size == 2 }
		alice.End()
		// The second caller's delayed lookup comes after the first one's.
		waitFor("second caller found") { incomingTexts().contains("Carl Jones") }
		// Only the second caller's notification may remain. The first caller's lookup, finishing
		// after that call ended, must not post it again.
		assertEquals(listOf("Carl Jones"), incomingTexts())

		carl.End()
		waitFor("calls ended") { calls.getCalls().isEmpty() }
		// Deletes the contacts this test added.
		BriaGraph.contactsApi.getAll().forEach { BriaGraph.contactsApi.delete(it.id) }
	}

	@Test
	fun missedCallIsPostedAgainWithBroadWorksOnAndNoPrimaryAccount() {
		val caller = SipCallApi.CallFromOutside("alice@sip.test", "Alice", "bob@sip.test")
		waitFor("incoming call") { posted("Incoming call") }
		caller.End()
		waitFor("missed call") { posted("Missed call") }

		// With that setting on and the only account disabled, there is no primary account. Turning
		// missed-call notifications off must hide the notification, and turning them back on must
		// post it again.
		BriaGraph.settings[ESetting.BroadWorksEnabled] = true
		accounts.updateAccount(account, emptyMap(), enabled = false)
		BriaGraph.settings[ESetting.NotificationsMissedCallEnabled] = false
		waitFor("missed call hidden") { posted("Missed call") == null }
		BriaGraph.settings[ESetting.NotificationsMissedCallEnabled] = true
		waitFor("missed call again") { posted("Missed call") }
	}

	@Test
	fun missedCallsCallBackButtonCallsTheCallerAndClearsTheMissedCalls() {
		val caller = SipCallApi.CallFromOutside("alice@sip.test", "Alice", "bob@sip.test")
		waitFor("incoming call") { posted("Incoming call") }
		caller.End()
		val missed = waitFor("missed call") { posted("Missed call") }

		// Launches the main activity with the intent saved in the Call action, as tapping that
		// action would.
		Robolectric.buildActivity(MainActivity::class.java, shadowOf(missed.actions.first { it.title == "Call" }.actionIntent).savedIntent).setup()
		// The call back shows up as the latest outgoing call-log entry, dialled to the caller's
		// user part.
		assertEquals("alice", waitFor("call back") { BriaGraph.callLogApi.getLast(CallType.OUTGOING).blockingGet() }.number)
		// The activity has started the service with another intent. Once it is delivered as start
		// command 3, the test expects the missed-call notification to go.
		service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService).startCommand(0, 3)
		waitFor("missed call cleared") { posted("Missed call") == null }
	}

	@Test
	fun voicemailCountsPostAndClearTheNotificationAndTheBadge() {
		val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		// Returns the text of the first tab starting with "Call log"; the badge count is part of
		// that text.
		fun callLogTab() = launcher.findViewById<android.support.design.widget.TabLayout>(com.lanvino.voip.R.id.main_tabs)
				.let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }.first { it.startsWith("Call log") } }

		// The third argument is the count shown. The assertions pair 3 with "3 new voice messages"
		// and with a badge of 3.
		assertEquals(1, VoicemailServer.SIP.notifyMessageSummary("sip.test", "bob", 3, 1))
		assertEquals("3 new voice messages", waitFor("voicemail") { posted("Voicemail") }.extras.getString(Notification.EXTRA_TEXT))
		waitFor("badge 3") { callLogTab() == "Call log 3" }

		VoicemailServer.SIP.notifyMessageSummary("sip.test", "bob", 12, 1)
		// Counts above nine show as 9+ on the badge, while the notification text keeps the full
		// number, 12.
		waitFor("badge 9+") { callLogTab() == "Call log 9+" }
		assertEquals("12 new voice messages", posted("Voicemail")!!.extras.getString(Notification.EXTRA_TEXT))

		// A count of zero must cancel the notification and remove the badge.
		VoicemailServer.SIP.notifyMessageSummary("sip.test", "bob", 0, 13)
		waitFor("voicemail cleared") { posted("Voicemail") == null }
		waitFor("no badge") { callLogTab() == "Call log" }
	}

	@Test
	fun remoteDebugStatusPostsAndClearsItsNotification() {
		BriaGraph.remoteDebugController.onStatusMessage(RemoteDebugStatusMessage(RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG, true), EHdaConnectionStatus.Connected)
		waitFor("remote debug") { posted("Remote debug") }

		BriaGraph.remoteDebugController.onStatusMessage(RemoteDebugStatusMessage(RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG, false), EHdaConnectionStatus.Disconnected)
		// There is no waitFor here, because a disconnected status is expected to cancel the
		// notification at once.
		assertNull(posted("Remote debug"))

		BriaGraph.settings[ESetting.NotificationsRemoteDebugEnabled] = false
		// Idling before and after lets the setting change take effect and lets any posting it
		// would cause run, so the null check below is meaningful.
		shadowOf(Looper.getMainLooper()).idle()
		BriaGraph.remoteDebugController.onStatusMessage(RemoteDebugStatusMessage(RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG, true), EHdaConnectionStatus.Connected)
		shadowOf(Looper.getMainLooper()).idle()
		assertNull(posted("Remote debug"))
	}

	@Test
	fun unfinishedFileTransfersAreCountedUntilTheyFinish() {
		val chat = BriaGraph.xmppChats.getOrAddChat("bob@xmpp.test", "carl@xmpp.test")
		// Builds a message in the chat under the given external ID, which is the ID the status
		// updates below address.
		fun sending(id: String) = InstantMessageData.InstantMessageDataBuilder().setMessage("$id.txt").setStatus(256).setExternalId(id)
				.createInstantMessageData().apply { conversationId = chat.id }
		BriaGraph.imData.addMessages(listOf(sending("f1"), sending("f2")))
		waitFor("two transfers") { posted("2 file transfers in progress") }

		BriaGraph.imData.chatRepo.updateMessageStatus("f1", 258)
		// Each status update is expected to drop one transfer from the count; the title keeps its
		// plural wording even at 1.
		waitFor("one transfer") { posted("1 file transfers in progress") }
		BriaGraph.imData.chatRepo.updateMessageStatus("f2", 260)
		// Once both transfers have finished, the count notification is gone.
		waitFor("transfers finished") { posted("1 file transfers in progress") == null }
	}

	@Test
	fun turningNotificationsOffCancelsThem() {
		BriaGraph.remoteDebugController.onStatusMessage(RemoteDebugStatusMessage(RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG, true), EHdaConnectionStatus.Connected)
		VoicemailServer.SIP.notifyMessageSummary("sip.test", "bob", 2, 0)
		waitFor("posted") { posted("Remote debug") != null && posted("Voicemail") != null }

		// The master switch must cancel every posted notification after a single drain of the main
		// looper.
		BriaGraph.settings[ESetting.NotificationsEnabled] = false
		shadowOf(Looper.getMainLooper()).idle()
		assertNull(posted("Remote debug"))
		assertNull(posted("Voicemail"))
	}
}

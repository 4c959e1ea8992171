/*
 * Runs the program's push-to-talk against a second PTT service, created through the SDK on the
 * same port and loopback address range, which plays the other device. Before each test, the
 * settings provision two channels, the controllers service is created, and the other device's
 * handler starts recording its incoming calls and session states. The After step ends the
 * program's session and shuts the other service down. Tests drive the overlay screen and the PTT
 * tab of the contacts screen with touches and clicks, then use waitUntil, which drains the main
 * looper between checks, to wait for the UI, the other side's states and the PTT call log.
 */
package com.lanvino.common.pushtotalk

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.contacts.ContactListPtt
import com.rendator.sdk.CpPushToTalk
import com.rendator.sdk.CpPushToTalkApi
import com.rendator.sdk.SipPhone
import com.rendator.sdk.handler.CpPushToTalkHandler
import com.rendator.sdk.pb.PushToTalk
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents

import io.reactivex.disposables.CompositeDisposable

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** PTT on, with a second PTT device on the network as the other side. */
@RunWith(RobolectricTestRunner::class)
class PttTest {

	/**
	 * Incoming calls on the other device, queued by its handler and taken by the test with a
	 * timeout.
	 */
	private val remoteIncoming = LinkedBlockingQueue<CpPushToTalk>()
	/**
	 * Every session state the other device reports, in order; tests compare the last one with
	 * IDLE, ACTIVE or TALKING.
	 */
	private val remoteStates = CopyOnWriteArrayList<Int>()
	/**
	 * The connected-call count recorded with each state, index for index with remoteStates.
	 */
	private val remoteConnected = CopyOnWriteArrayList<Int>()
	private lateinit var remote: CpPushToTalkApi
	private var remoteService = 0
	/**
	 * Set by the popup factory handed to ContactListPtt, so a test can pick a menu item after a
	 * long click.
	 */
	private var popup: PopupMenu? = null
	private val screen get() = BriaGraph.pttScreen
	/**
	 * The call-log size at the end of setup; newLogEntry looks only at entries added after it.
	 */
	private var logSize = 0

	@Before
	fun startTheProgramWithPttAndAnotherDevice() {
		// Grants the overlay permission the PTT screen checks.
		// withoutTheOverlayPermissionTheTabAsksForIt revokes it again.
		ShadowSettings.setCanDrawOverlays(true)
		// The settings go in before the service is created, so the program starts with PTT on and
		// the channels ops and dev, none pinned, disabled or default.
		with(BriaGraph.settings) {
			set(ESetting.FeaturePushToTalk, true)
			set(ESetting.PushToTalkEnabled, true)
			set(ESetting.PttUnicastPort, PORT)
			set(ESetting.PttUnicastIpRanges, listOf(PttUnicastIpRange("127.0.0.1", "127.0.0.254")))
			set(ESetting.PttChannels, listOf("ops", "dev"))
			set(ESetting.PttPinnedChannels, emptyList<String>())
			set(ESetting.PttDisabledChannels, emptyList<String>())
			set(ESetting.PttDefaultChannel, "")
		}
		val app = RuntimeEnvironment.getApplication()
		// Built from the service intent the application already started; the service is only
		// created and gets no start command.
		Robolectric.buildService(ControllersService::class.java, shadowOf(app).nextStartedService).create()

		// A separate SDK phone whose PTT service uses the same port and address range as the
		// program, so each side can reach the other.
		remote = CpPushToTalkApi.get(SipPhone())
		remote.addHandler(object : CpPushToTalkHandler() {
			override fun onPttIncomingCall(sdk: CpPushToTalk, data: PushToTalkEvents.PttIncomingCallEvent) {
				remoteIncoming.add(sdk)
			}

			override fun onPttSessionStateChanged(sdk: CpPushToTalk, data: PushToTalkEvents.PttSessionStateChangedEvent) {
				remoteStates.add(data.currentState)
				remoteConnected.add(data.connectedCalls)
			}
		})
		remoteService = remote.createPttService()
		remote.configureService(remoteService, PushToTalk.PushToTalkServiceSettings().apply {
			unicastPort = PORT
			addUnicastIpRanges(PushToTalk.PushToTalkIpAddressRange().apply { ipAddrStart = "127.0.0.1"; ipAddrEnd = "127.0.0.254" })
			senderIdentity = PushToTalk.PttIdentity().apply { userName = "bob@lan.test"; displayName = "Bob" }
		})
		remote.startService(remoteService)
		// Idles a second so both services can start before the call log is measured.
		idle(1000)
		logSize = callLog().size
	}

	@After
	fun stopTheOtherDevice() {
		// Ends any session a test left open before the other side shuts down.
		BriaGraph.pttConversations.terminateSession()
		remote.shutdownService(remoteService)
		idle(300)
	}

	@Test
	fun holdingTheButtonOnATappedChannelTalksToTheOtherDeviceUntilClosed() {
		val tab = pttTab()
		// Clicks the first item of the all-channels grid, which the assertion below expects to be
		// ops.
		grid(tab, R.id.ptt_channels_all_channels).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
		waitUntil { screen.overlayView?.visibility == View.VISIBLE }
		assertEquals("ops", screen.mMainText.text.toString())

		// Pressing the button makes the program call the other device. Its incoming call is taken
		// from the queue within five seconds and accepted by hand.
		touch(screen.mPttButton, MotionEvent.ACTION_DOWN)
		val incoming = remoteIncoming.poll(5, TimeUnit.SECONDS)!!
		waitUntil { subText() == "Connecting" }
		incoming.accept()
		// Accepting takes the program to Speak now and the other side to TALKING.
		waitUntil { subText() == "Speak now" && remoteStates.last() == TALKING }

		touch(screen.mPttButton, MotionEvent.ACTION_UP)
		waitUntil { subText() == "Press and hold to talk" && remoteStates.last() == ACTIVE }
		// a gesture that the system takes away releases the button too
		touch(screen.mPttButton, MotionEvent.ACTION_DOWN)
		waitUntil { subText() == "Speak now" && remoteStates.last() == TALKING }
		touch(screen.mPttButton, MotionEvent.ACTION_CANCEL)
		waitUntil { subText() == "Press and hold to talk" && remoteStates.last() == ACTIVE }

		// Closing from the toolbar ends the session: the other side returns to IDLE, the overlay
		// becomes GONE, and one outgoing one-to-many entry for ops is logged.
		screen.overlayView!!.findViewById<View>(com.lanvino.common.R.id.ptt_toolbar_close).performClick()
		waitUntil { remoteStates.last() == IDLE }
		idle(100)
		assertEquals(View.GONE, screen.overlayView!!.visibility)
		val log = newLogEntry()
		assertEquals(listOf(PttCallType.OUTGOING, PttSessionType.ONE_TO_MANY, "ops"), listOf(log.callType, log.type, log.channelName))
	}

	@Test
	fun aSessionFromTheOtherDeviceShowsWhoIsTalking() {
		// The other device starts a session on ops without talking yet, and the program already
		// shows its display name as talking.
		val session = remote.createPttSession(remoteService).apply { setChannel("ops"); start() }
		waitUntil { screen.overlayView?.visibility == View.VISIBLE && subText() == "Bob is talking" }
		session.startTalkSpurt()
		waitUntil { remoteStates.last() == TALKING }
		// The same text must still show after the talk spurt has begun.
		idle(100)
		assertEquals("Bob is talking", subText())
		session.end()
		// When the session ends, the sub text hides. The new log entry must be incoming and name
		// the channel and the other device's display name.
		waitUntil { screen.mSubText.visibility == View.GONE }
		val log = newLogEntry()
		assertEquals(listOf(PttCallType.INCOMING, "ops", "Bob"), listOf(log.callType, log.channelName, log.userName))
	}

	@Test
	fun aSessionErrorShowsItsName() {
		Robolectric.buildActivity(MainActivity::class.java).setup()
		// Opens a one-to-one session with an address that no device in the range uses.
		BriaGraph.pttConversations.openDialogForOneToOne("nobody@lan.test", "Nobody")
		waitUntil { screen.overlayView?.visibility == View.VISIBLE }
		touch(screen.mPttButton, MotionEvent.ACTION_DOWN)
		// The toast must carry the SDK's error name and number in the program's format.
		waitUntil { ShadowToast.getTextOfLatestToast() == "Session error: PttSessionError_RecipientNotFound (2)" }
		touch(screen.mPttButton, MotionEvent.ACTION_UP)
	}

	@Test
	fun aDisabledOrUnprovisionedChannelIsRejectedWithoutALog() {
		// dev is disabled and radio is not among the provisioned channels. Each session the other
		// side starts on them must settle as ACTIVE with no connected calls.
		BriaGraph.settings.set(ESetting.PttDisabledChannels, listOf("dev"))
		for (channel in listOf("dev", "radio")) {
			// Cleared for each channel so the last state belongs to this channel's session.
			remoteStates.clear()
			remote.createPttSession(remoteService).apply { setChannel(channel); start() }
			waitUntil { remoteStates.lastOrNull() == ACTIVE }
			assertEquals(0, remoteConnected.last())
		}
		idle(200)
		// takeIf turns any visibility other than VISIBLE into null, so the list matches only when
		// the log is unchanged and the overlay is hidden or absent.
		assertEquals(listOf(logSize, null), listOf(callLog().size, screen.overlayView?.visibility?.takeIf { it == View.VISIBLE }))
	}

	@Test
	fun theDefaultAndPinnedChannelsStayAmongTheProvisionedOnes() {
		with(BriaGraph.settings) {
			set(ESetting.PttDefaultChannel, "dev")
			set(ESetting.PttPinnedChannels, listOf("ops", "dev"))
			set(ESetting.PttChannels, listOf("ops"))
			// The default and pinned channels are set first. Shrinking the provisioned list to ops
			// must then clear the default of dev and drop dev from the pinned list.
			waitUntil { getStr(ESetting.PttDefaultChannel) == "" && getList(ESetting.PttPinnedChannels, String::class.java) == listOf("ops") }
		}
	}

	@Test
	fun pinningDisablingAndTheDefaultChannelChangeTheSettingsAndTheLists() {
		val tab = pttTab()
		val all = grid(tab, R.id.ptt_channels_all_channels)
		val pinned = grid(tab, R.id.ptt_channels_pinned_channels)
		val settings = BriaGraph.settings
		fun star(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.ptt_channel_pin_star)
		// Long-clicks an item so ContactListPtt builds its popup, picks the item by ID, then lays
		// the tab out again so the lists reflect the change.
		fun menu(list: RecyclerView, position: Int, item: Int) {
			list.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
			popup!!.menu.performIdentifierAction(item, 0)
			layOut(tab)
		}

		// Position 1 of the all grid is dev, following the settings order. Starring it pins it,
		// shows the pinned label and puts one item in the pinned grid.
		star(all, 1).performClick()
		layOut(tab)
		assertEquals(listOf("dev"), settings.getList(ESetting.PttPinnedChannels, String::class.java))
		assertEquals(listOf(View.VISIBLE, 1), listOf(tab.findViewById<View>(R.id.ptt_channels_pinned_label).visibility, pinned.adapter!!.itemCount))
		star(pinned, 0).performClick()
		layOut(tab)
		assertEquals(emptyList<String>(), settings.getList(ESetting.PttPinnedChannels, String::class.java))
		assertEquals(View.GONE, tab.findViewById<View>(R.id.ptt_channels_pinned_label).visibility)

		menu(all, 1, R.id.ptt_disable_channel)
		assertEquals(listOf("dev"), settings.getList(ESetting.PttDisabledChannels, String::class.java))
		// A disabled channel answers a tap with a toast only.
		all.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
		assertEquals("Channel is disabled", ShadowToast.getTextOfLatestToast())
		menu(all, 1, R.id.ptt_enable_channel)
		assertEquals(emptyList<String>(), settings.getList(ESetting.PttDisabledChannels, String::class.java))

		menu(all, 0, R.id.ptt_set_default)
		assertEquals("ops", settings.getStr(ESetting.PttDefaultChannel))
		assertEquals("ops", tab.findViewById<View>(R.id.ptt_default_channel_defined).findViewById<TextView>(R.id.ptt_channel_id).text.toString())
		// The default channel's popup offers clearing as its first item, so the test picks it by
		// position rather than by ID.
		tab.findViewById<View>(R.id.ptt_default_channel_defined).performLongClick()
		popup!!.menu.performIdentifierAction(popup!!.menu.getItem(0).itemId, 0)
		layOut(tab)
		assertEquals("", settings.getStr(ESetting.PttDefaultChannel))
		// With no default set, the tap-to-set prompt shows instead.
		assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.ptt_tap_to_set_default).visibility)
	}

	@Test
	fun withoutTheOverlayPermissionTheTabAsksForIt() {
		ShadowSettings.setCanDrawOverlays(false)
		val tab = pttTab()
		// Without the permission, the channel layout is hidden and the missing-permission view is
		// the one to click.
		assertEquals(View.GONE, tab.findViewById<View>(R.id.ptt_channels_main_layout).visibility)
		tab.findViewById<View>(R.id.ptt_channels_missing_permission).performClick()
		val request = shadowOf(activity).nextStartedActivityForResult
		// The click must start the overlay-permission settings screen for a result, with the
		// request code the tab uses.
		assertEquals(listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 4), listOf(request.intent.action, request.requestCode))
	}

	private lateinit var activity: Activity

	/** The PTT tab of the contacts screen. */
	private fun pttTab(): View {
		// Starts the main activity and inflates the tab without attaching it. ContactListPtt gets
		// a popup factory that keeps the last popup in popup, and a toast action bound to the
		// activity.
		val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		// Kept so the permission test can read the activity's next started activity.
		activity = host
		val tab = LayoutInflater.from(host).inflate(R.layout.ptt_channels, null)
		ContactListPtt(host,
				{ menu, anchor, setup, onClick ->
					popup = PopupMenu(host, anchor).apply {
						inflate(menu)
						setup.accept(this.menu)
						setOnMenuItemClickListener(onClick)
					}
				},
				BriaGraph.settings, BriaGraph.rxSettings, BriaGraph.pttConversations,
				{ Toast.makeText(host, it, Toast.LENGTH_LONG).show() }, BriaGraph.permissionChecker).apply {
			// onCreate binds the tab's views before onStart subscribes them.
			onCreate(tab)
			onStart(CompositeDisposable())
		}
		// The tab has no window, so it is measured and laid out by hand; otherwise the
		// RecyclerViews create no view holders for findViewHolderForAdapterPosition.
		layOut(tab)
		return tab
	}

	/**
	 * blockingFirst takes the log's current list of entries from its stream.
	 */
	private fun callLog() = BriaGraph.pttCallLog.getAll().blockingFirst()

	/** The one entry the PTT call log got since the start of the test. */
	private fun newLogEntry(): PttCallLogEntity {
		waitUntil { callLog().size > logSize }
		// Waits for the log to grow; single then fails if more than one entry was added.
		return callLog().drop(logSize).single()
	}

	private fun grid(tab: View, id: Int) = tab.findViewById<RecyclerView>(id)

	private fun layOut(view: View) {
		idle(100)
		// Exact 1080 by 1920 specs give the detached tab a fixed size.
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
		view.layout(0, 0, 1080, 1920)
	}

	private fun subText() = if (screen.mSubText.visibility == View.VISIBLE) screen.mSubText.text.toString() else ""

	private fun touch(view: View, action: Int) {
		val now = SystemClock.uptimeMillis()
		// Down time and event time are both now, at a point 10 px into the view.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
	}

	/**
	 * Drains the main looper every 10 ms for ms milliseconds of wall time, so work posted from
	 * other threads in that span runs too, then drains it once more.
	 */
	private fun idle(ms: Long) {
		val end = System.currentTimeMillis() + ms
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(10)
		}
		shadowOf(Looper.getMainLooper()).idle()
	}

	/**
	 * Checks first, then idles 20 ms between checks, failing after five seconds.
	 */
	private fun waitUntil(condition: () -> Boolean) {
		val end = System.currentTimeMillis() + 5000
		while (!condition()) {
			assertTrue("timed out", System.currentTimeMillis() < end)
			idle(20)
		}
	}

	companion object {
		/**
		 * The port both PTT services use.
		 */
		private const val PORT = 6200
		/**
		 * Session states of the other device, compared with the values in remoteStates.
		 */
		private const val IDLE = 0
		private const val ACTIVE = 2
		private const val TALKING = 3
	}
}

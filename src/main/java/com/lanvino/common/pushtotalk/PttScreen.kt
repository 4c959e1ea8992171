/*
 * Shows a full-width push-to-talk overlay window at the bottom of the screen and keeps it in step
 * with the current PttConversations session. The view is built on the first show, then only
 * switched between visible and gone. Show and close requests from PttConversations are posted to
 * the foreground thread through ThreadExecutors. While shown, the session stream is mapped into
 * the button icon, main text, sub text and debug values. showPttScreen puts these subscriptions
 * into mStartStopDisposables, and hidePttScreen clears them. Button touches are forwarded to
 * PttConversations as hold and release, and the toolbar buttons start a two-way call or hide the
 * screen and end the session.
 */
package com.lanvino.common.pushtotalk

import android.annotation.SuppressLint
import android.app.Application
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.R
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.pushtotalk.PttConversations.PttSession
import com.lanvino.common.pushtotalk.PttConversations.PttSession.RemoteIdentity
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.annotations.CheckReturnValue
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * Each instance owns at most one overlay window in the application window manager. The lateinit
 * view fields are only safe to read after createView has run, which showPttScreen makes sure of
 * before binding anything.
 */
class PttScreen(
        private val application: Application,
        private val permissionChecker: PermissionChecker,
        private val systemServices: SystemServices,
        internal val pttConversations: PttConversations
) {
    companion object {
        private const val TAG = "PttScreen"
    }

    /**
     * Stays null until createView runs, and nothing here sets it back to null. Its visibility
     * being VISIBLE is the "already showing" test in showPttScreen.
     */
    internal var overlayView: ViewGroup? = null
        private set

    private lateinit var mToolbarPhone: ImageView
    private lateinit var mPttClose: ImageView
    internal lateinit var mPttButton: ImageView
    internal lateinit var mMainText: TextView
    internal lateinit var mSubText: TextView
    /**
     * createView sets this container to GONE and nothing here shows it again, yet the three debug
     * values below are still written on every session emission while the screen is shown.
     */
    private lateinit var mDebugInfoContainer: View

    internal lateinit var mConnectedCallsValue: TextView
    internal lateinit var mTotalCallsValue: TextView
    internal lateinit var mSessionStateValue: TextView

    /**
     * hidePttScreen calls clear() rather than dispose(), so this same container can take new
     * subscriptions on the next show.
     */
    internal var mStartStopDisposables = CompositeDisposable()

    /**
     * The hide is posted through scheduleForegroundWork rather than run inside the callback, so
     * the view change happens on the foreground thread.
     */
    private val mCloseDialogObserver = object : PttConversations.ICloseDialog {
        override fun closeDialogRequested() {
            ThreadExecutors.scheduleForegroundWork(Runnable {
                hidePttScreen()
            })
        }
    }

    private val pttConversationsShowDialogObserver = object : PttConversations.IShowDialog {
        override fun showDialogRequested() {
            ThreadExecutors.scheduleForegroundWork(Runnable {
                showPttScreen()
            })
        }
    }

    /**
     * Kotlin runs initializers in the order they are written, so this block must stay below the
     * two observer fields; placed above them, it would register null observers. Registering here
     * lets PttConversations show or close the screen as soon as this object exists.
     */
    init {
        pttConversations.closeDialogObservable.attachWeakObserver(mCloseDialogObserver)
        pttConversations.showDialogObservable.attachWeakObserver(pttConversationsShowDialogObserver)
    }

    /**
     * Only a Some session in Initiated, Active, Talking or Ending shows sub text; None, Tentative
     * and Idle give (false, ""). For example, an Incoming session in Talking with a blank
     * displayName and username "bob" gives (true, the tPttUserIsTalking text formatted with
     * "bob").
     */
    internal val subTextObservable: Observable<Pair<Boolean, String>> = pttConversations.sessionObservable.map {
        when (it) {
            PttSession.None -> Pair(
                    false,
                    ""
            )
            is PttSession.Tentative -> {
                when (it.sessionKind) {
                    is PttSession.SessionKind.Channel -> {
                        Pair(
                                false,
                                ""
                        )
                    }
                    is PttSession.SessionKind.OneToOne -> {
                        Pair(
                                false,
                                ""
                        )
                    }
                }
            }
            is PttSession.Some -> {
                when (it.state) {
                    PttSession.Some.State.Idle -> {
                        Pair(
                                false,
                                ""
                        )
                    }
                    PttSession.Some.State.Initiated -> {
                        val text = application.getString(R.string.tPttConnecting)
                        Pair(
                                true,
                                text
                        )
                    }
                    PttSession.Some.State.Active -> {
                        // When Active, an outgoing session prompts the user to press and hold,
                        // while an incoming one shows who is talking.
                        when (it) {
                            is PttSession.Some.Outgoing -> {
                                val text = application.getString(R.string.tPttPressAndHoldToTalk)
                                Pair(
                                        true,
                                        text
                                )
                            }
                            is PttSession.Some.Incoming -> {
                                val displayName = getCallerNameForDisplay(it.remoteIdentity)
                                val text = application.getString(R.string.tPttUserIsTalking, displayName)
                                Pair(
                                        true,
                                        text
                                )
                            }
                        }
                    }
                    PttSession.Some.State.Talking -> {
                        when (it) {
                            is PttSession.Some.Outgoing -> {
                                val text = application.getString(R.string.tPttSpeakNow)
                                Pair(
                                        true,
                                        text
                                )
                            }
                            is PttSession.Some.Incoming -> {
                                val displayName = getCallerNameForDisplay(it.remoteIdentity)
                                val text = application.getString(R.string.tPttUserIsTalking, displayName)
                                Pair(
                                        true,
                                        text
                                )
                            }
                        }
                    }
                    PttSession.Some.State.Ending -> {
                        val text = application.getString(R.string.tPttDisconnecting)
                        Pair(
                                true,
                                text
                        )
                    }
                }
            }
        }
    }

    /**
     * Read from systemServices on every access instead of being cached in a field.
     */
    private val windowManager: WindowManager
        get() = systemServices.applicationWindowManager

    /**
     * Adds the overlay to the window manager in the hidden state and wires its listeners. It must
     * run on the foreground thread. showPttScreen only calls it while overlayView is null, so one
     * window is added per instance.
     */
    @SuppressLint("ClickableViewAccessibility")
    internal fun createView() {
        // Inflated with no parent because the window manager, not a parent view, supplies the
        // layout params at addView.
        overlayView = LayoutInflater.from(application).inflate(R.layout.ptt_overlay_screen, null, false) as ViewGroup
        mPttButton = overlayView!!.findViewById(R.id.ptt_button)
        mMainText = overlayView!!.findViewById(R.id.ptt_main_text)
        mSubText = overlayView!!.findViewById(R.id.ptt_sub_text)
        mToolbarPhone = overlayView!!.findViewById(R.id.ptt_toolbar_phone)
        mPttClose = overlayView!!.findViewById(R.id.ptt_toolbar_close)
        mDebugInfoContainer = overlayView!!.findViewById(R.id.ptt_debug_info)
        mDebugInfoContainer.visibility = View.GONE

        mConnectedCallsValue = overlayView!!.findViewById(R.id.ptt_connected_calls_value)
        mTotalCallsValue = overlayView!!.findViewById(R.id.ptt_total_calls_value)
        mSessionStateValue = overlayView!!.findViewById(R.id.ptt_session_state_value)

        val layoutParams = createLayoutParams()
        windowManager.addView(overlayView, layoutParams)
        // The window stays attached but hidden, taking no space, until showPttScreen makes it
        // visible.
        overlayView!!.visibility = View.GONE

        mPttButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Consuming ACTION_DOWN is what lets this view receive the matching ACTION_UP, or
                // ACTION_CANCEL when the system takes the gesture, so one press maps to exactly one
                // hold and one release. Other actions are not consumed.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    tapHold()
                    return true
                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    tapRelease()
                    return true
                }
                return false
            }
        })

        mToolbarPhone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startTwoWayCall()
            }
        })

        // The screen is hidden before the session is terminated, so the overlay disappears even if
        // termination takes time or emits further states.
        mPttClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hidePttScreen()

                pttConversations.terminateSession()
            }
        })
    }

    private fun tapRelease() {
        Log.d(TAG, "tapRelease")
        pttConversations.handleTapRelease()
    }

    private fun tapHold() {
        Log.d(TAG, "tapHold")
        pttConversations.handleTapHold()
    }

    /**
     * Returns early if the overlay is already visible or overlay permission is missing; otherwise
     * it posts all view work to the foreground thread. That work creates the view if needed, makes
     * it visible and binds four session-driven streams.
     */
    internal fun showPttScreen() {
        if (overlayView?.visibility == View.VISIBLE) {
            Log.w(TAG, "Already showing the overlay.")
            return
        }
        // Without this permission, adding the overlay window would fail, so the method returns
        // before creating the view and the screen stays hidden.
        if (!permissionChecker.specialPermissions.canDrawOverlays()) {
            Log.i(TAG, "Cannot draw overlays.")
            return
        }
        Log.d(TAG, "Showing the overlay.")
        ThreadExecutors.scheduleForegroundWork(Runnable {
            if (overlayView == null) {
                createView()
            }
            overlayView?.let {
                it.visibility = View.VISIBLE
            }
            // Debug values show connectedCalls and totalCalls only for Some sessions and "N/A"
            // otherwise. The state text is the session's toString. Errors go to CrashInDebug
            // instead of ending quietly.
            pttConversations.sessionObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        when (it) {
                            is PttConversations.PttSession.Some -> {
                                mConnectedCallsValue.text = it.connectedCalls.toString()
                                mTotalCallsValue.text = it.totalCalls.toString()
                            }
                            else -> {
                                mConnectedCallsValue.text = "N/A"
                                mTotalCallsValue.text = "N/A"
                            }
                        }
                        mSessionStateValue.text = it.toString()
                    }, {
                        CrashInDebug.with(TAG, it)
                    })
                    .addTo(mStartStopDisposables)
            // Each subscription is added to mStartStopDisposables, so the next hidePttScreen stops
            // all of them together.
            getPttButtonObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        mPttButton.setImageResource(it)
                    }, {
                        CrashInDebug.with(TAG, it)
                    })
                    .addTo(mStartStopDisposables)
            getMainTextObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // In the pair, first sets visibility and second sets the text; the text is
                        // written even when the view is hidden.
                        mMainText.visibility = when (it.first) {
                            true -> View.VISIBLE
                            else -> View.GONE
                        }
                        mMainText.text = it.second
                    }, {
                        CrashInDebug.with(TAG, it)
                    })
                    .addTo(mStartStopDisposables)
            subTextObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        mSubText.visibility = when (it.first) {
                            true -> View.VISIBLE
                            else -> View.GONE
                        }
                        mSubText.text = it.second
                    }, {
                        CrashInDebug.with(TAG, it)
                    })
                    .addTo(mStartStopDisposables)
        })
    }

    /**
     * From API 26 (O) on, the window uses TYPE_APPLICATION_OVERLAY, and on older versions
     * TYPE_SYSTEM_ERROR. FLAG_NOT_FOCUSABLE keeps key input with the window underneath, while
     * touches inside the overlay still reach it. The window spans the full width, wraps its
     * content in height and sits at the bottom.
     */
    private fun createLayoutParams(): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        )
        params.windowAnimations = R.style.WindowFadeAnimationTransition
        params.gravity = Gravity.BOTTOM
        return params
    }

    /**
     * If the view was never created, this only logs a warning. Otherwise it hides the
     * still-attached window and clears the subscriptions made by showPttScreen. Unlike the close
     * observer, it runs on whatever thread calls it.
     */
    fun hidePttScreen() {
        Log.d(TAG, "Hide ptt screen")
        if (overlayView == null) {
            Log.w(TAG, "Nothing to hide.")
            return
        }
        overlayView!!.visibility = View.GONE
        mStartStopDisposables.clear()
    }

    /**
     * A displayName that is empty or only whitespace falls back to username. For example,
     * displayName "  " with username "bob" returns "bob".
     */
    private fun getCallerNameForDisplay(remoteIdentity: RemoteIdentity): String {
        return if (remoteIdentity.displayName.isNotBlank()) {
            remoteIdentity.displayName
        } else {
            remoteIdentity.username
        }
    }

    /**
     * Only three cases get a connected icon: Outgoing Active gets not-talking, Outgoing Talking
     * gets talking, and Incoming Talking gets not-talking. Every other session and state,
     * including None and Tentative, shows the pending icon.
     */
    @CheckReturnValue
    internal fun getPttButtonObservable(): Observable<Int> {
        return pttConversations.sessionObservable.map {
            when (it) {
                PttSession.None -> R.drawable.ic_ptt_pending
                is PttSession.Tentative -> R.drawable.ic_ptt_pending
                is PttSession.Some -> {
                    when (it) {
                        is PttSession.Some.Outgoing -> {
                            when (it.state) {
                                PttSession.Some.State.Idle -> R.drawable.ic_ptt_pending
                                PttSession.Some.State.Initiated -> R.drawable.ic_ptt_pending
                                PttSession.Some.State.Active -> R.drawable.ic_ptt_connected_not_talking
                                PttSession.Some.State.Talking -> R.drawable.ic_ptt_connected_talking
                                PttSession.Some.State.Ending -> R.drawable.ic_ptt_pending
                            }
                        }
                        is PttSession.Some.Incoming -> {
                            when (it.state) {
                                PttSession.Some.State.Idle -> R.drawable.ic_ptt_pending
                                PttSession.Some.State.Initiated -> R.drawable.ic_ptt_pending
                                PttSession.Some.State.Active -> R.drawable.ic_ptt_pending
                                PttSession.Some.State.Talking -> R.drawable.ic_ptt_connected_not_talking
                                PttSession.Some.State.Ending -> R.drawable.ic_ptt_pending
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * None hides the main text. Tentative and Some sessions always show it, whatever their state:
     * the channelId for a Channel, or the caller name from getCallerNameForDisplay for OneToOne.
     */
    @CheckReturnValue
    internal fun getMainTextObservable(): Observable<Pair<Boolean /* visible */, String /* text */>> {
        return pttConversations.sessionObservable.map {
            when (it) {
                PttSession.None -> Pair(
                        false,
                        ""
                )
                is PttSession.Tentative -> {
                    val text = when (val sessionKind = it.sessionKind) {
                        is PttSession.SessionKind.Channel -> sessionKind.channelId
                        is PttSession.SessionKind.OneToOne -> getCallerNameForDisplay(sessionKind.remoteIdentity)
                    }
                    Pair(
                            true,
                            text
                    )
                }
                is PttSession.Some -> {
                    val text = when (val sessionKind = it.sessionKind) {
                        is PttSession.SessionKind.Channel -> sessionKind.channelId
                        is PttSession.SessionKind.OneToOne -> {
                            getCallerNameForDisplay(sessionKind.remoteIdentity)
                        }
                    }
                    Pair(
                            true,
                            text
                    )
                }
            }
        }
    }

    /**
     * Forwards the toolbar phone tap to PttConversations; the overlay itself is neither hidden nor
     * changed here.
     */
    private fun startTwoWayCall() {
        Log.d(TAG, "Two way call requested.")
        pttConversations.startTwoWayCall()
    }
}

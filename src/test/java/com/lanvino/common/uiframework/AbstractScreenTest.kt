/*
 * Exercises the screen framework under Robolectric with a small activity, presenter and screen
 * that record each callback they get into lists and counters. TestActivity's settings reader
 * returns red for every string setting, so colored views come out red. All three TestScreens
 * entries open TestScreen, so any navigation creates a TestScreen. Each TestScreen adds itself to
 * a shared companion list on creation, and the tests read that list to find the visible top
 * screen. setUp clears the list before building a fresh activity, and tests navigate through the
 * activity's coordinator before asserting on the recorded state.
 */
package com.lanvino.common.uiframework

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.customizers.CustomizerFactory
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class TestActivity : AbstractActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_Lanvino)
        super.onCreate(savedInstanceState)
    }

    /**
     * The reader answers false, red and zero whatever key is asked, which is why the colored-view
     * test later expects Color.RED.
     */
    override fun getCustomizerFactory() = CustomizerFactory(object : ISettingsReader<ESetting> {
        override fun getBool(key: ESetting) = false
        override fun getStr(key: ESetting) = "#FF0000"
        override fun getInt(key: ESetting) = 0
    })

    /**
     * Lets tests navigate through the activity's coordinator; the bundle goes with the call
     * chained on the result, as in flow(args).goTo(FIRST).
     */
    fun flow(args: Bundle? = null) = mCoordinator.flow(args)
}

/**
 * Every entry opens the same class, so the entries differ only as identities; for example, PICKER
 * is the one createDialogForResult shows in a dialog.
 */
enum class TestScreens : IScreenEnum {
    FIRST, SECOND, PICKER;

    override fun getScreenClass() = TestScreen::class.java
}

class TestPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum { PING }

    /**
     * Set by onDestroy; the back-navigation test reads it to prove that the presenter of a screen
     * it left was destroyed.
     */
    var destroyed = false

    override fun onDestroy() {
        destroyed = true
    }
}

/**
 * The three annotations on text bind it to android.R.id.text1 in this layout, route its clicks to
 * onClick and color it from the settings, as the click and color assertions show.
 */
@Layout(R.layout.support_simple_spinner_dropdown_item)
class TestScreen : AbstractScreen<TestPresenter>() {
    @ColorView
    @Clickable
    @InjectView(android.R.id.text1)
    lateinit var text: TextView

    /**
     * Holds the bundle of each onStart in order; a null entry marks a start without arguments,
     * such as coming back by the back key.
     */
    val starts = mutableListOf<Bundle?>()
    /**
     * Holds results handed back by screens opened for a result, each paired with the screen that
     * sent it.
     */
    val messages = mutableListOf<Pair<Bundle, IScreenEnum>>()
    val events = mutableListOf<PresenterEvent>()
    val permissionResults = mutableListOf<Int>()
    var clicks = 0
    /**
     * Counts createDialog calls, so a test can tell that each showDialog builds a new dialog.
     */
    var dialogsBuilt = 0

    override fun getPresenterClass() = TestPresenter::class.java

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        created += this
        // Text saved at an earlier stop wins over the argument, so a screen brought back or
        // rebuilt shows what was typed rather than what it was opened with; with neither, the text
        // is null.
        text.text = restore("text") as String? ?: args?.getString("text")
    }

    override fun onStart(args: Bundle?) {
        super.onStart(args)
        starts += args
        // Subscribing here and unsubscribing in onStop limits presenter events to the time the
        // screen is started.
        presenter.subscribe(this)
    }

    override fun onStop(isScreenFinishing: Boolean) {
        super.onStop(isScreenFinishing)
        // Saving at stop keeps edits across a move to another screen and across activity
        // recreation, where onCreate's restore reads them back.
        save("text", text.text.toString())
        presenter.unsubscribe()
    }

    override fun onClick(v: View) {
        clicks++
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        events += event
    }

    override fun onNewMessage(message: Bundle, from: IScreenEnum) {
        messages += message to from
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionResults += requestCode
    }

    /**
     * Builds a new AlertDialog on each call, showing the bundle's text; which is not used.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        dialogsBuilt++
        return AlertDialog.Builder(activity).setMessage(data?.getString("text")).create()
    }

    /**
     * Only PICKER is hosted in a full-screen dialog; for other screens this returns null, and the
     * test shows SECOND then opens as an ordinary screen on top.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? =
            if (whichScreen == TestScreens.PICKER) {
                ScreenHolderDialog.builder(activity).screen(whichScreen).style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                        .bundle(data).build()
            } else null

    /**
     * Sends result back to the screen that opened this one for a result and navigates up; the
     * opener receives it in onNewMessage, tagged with this screen.
     */
    fun goUpWith(result: Bundle) = mCoordinator.flow(result).goUp()

    companion object {
        // Shared by all instances and kept in creation order; setUp clears it so indexes like
        // created[1] count from the current test.
        val created = mutableListOf<TestScreen>()
    }
}

@RunWith(RobolectricTestRunner::class)
class AbstractScreenTest {
    private lateinit var controller: ActivityController<TestActivity>

    private fun args(text: String) = Bundle().apply { putString("text", text) }

    /**
     * The newest screen that is still visible: a hidden earlier screen is skipped, and a screen
     * inside a dialog counts as top.
     */
    private val top get() = TestScreen.created.last { it.isVisible }

    @Before
    fun setUp() {
        TestScreen.created.clear()
        // setup() takes the activity through create, start and resume, so screens can be shown
        // right away.
        controller = Robolectric.buildActivity(TestActivity::class.java).setup()
    }

    @Test
    fun goToAndGoUpBringBackTheScreenBeforeWithItsState() {
        controller.get().flow(args("first")).goTo(TestScreens.FIRST)
        val first = top
        assertEquals(listOf("first"), first.starts.map { it?.getString("text") })
        first.text.text = "edited"

        controller.get().flow(args("second")).goTo(TestScreens.SECOND)
        assertFalse(first.isVisible)
        assertEquals("second", top.text.text.toString())

        controller.get().onBackPressed()
        assertSame(first, top)
        assertEquals("edited", first.text.text.toString())
        assertNull(first.starts.last())
        // created[1] is the SECOND screen, the second one created in this test.
        assertTrue(TestScreen.created[1].presenter.destroyed)

        controller.get().flow(args("second")).goTo(TestScreens.SECOND)
        top.text.text = "typed"
        controller.recreate()
        assertEquals("typed", top.text.text.toString())
        controller.get().flow().goUp()
        // Recreation built new screen objects, so the screen reached by goUp is not the earlier
        // instance, yet its text is the saved edit.
        assertNotSame(first, top)
        assertEquals("edited", top.text.text.toString())

        controller.get().onBackPressed()
        // Back on the only remaining screen finishes the activity.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun aScreenShownForAResultHandsItBack() {
        controller.get().flow().goTo(TestScreens.FIRST)
        val first = top
        // Opens SECOND for request code 8 with its own arguments; the result returns through
        // onNewMessage tagged SECOND.
        first.showScreenForResult(TestScreens.SECOND, 8, args("second"))
        val second = top
        assertEquals("second", second.text.text.toString())
        second.goUpWith(args("picked"))
        assertSame(first, top)
        assertEquals("picked" to TestScreens.SECOND, first.messages.single().let { it.first.getString("text") to it.second })

        // PICKER opens in a dialog, so the opener stays visible beneath it and top is the screen
        // inside the dialog; going up from it closes the dialog and delivers the result.
        first.showScreenForResult(TestScreens.PICKER)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(first.isVisible)
        top.goUpWith(args("from dialog"))
        assertFalse(dialog.isShowing)
        assertEquals("from dialog" to TestScreens.PICKER, first.messages.last().let { it.first.getString("text") to it.second })
    }

    @Test
    fun fieldsBindAndPresenterEventsArriveOnTheMainThread() {
        controller.get().flow().goTo(TestScreens.FIRST)
        val screen = top
        screen.text.performClick()
        assertEquals(1, screen.clicks)
        assertEquals(Color.RED, screen.text.currentTextColor)

        // The event is fired from another thread and that thread is joined, yet nothing arrives
        // until the main looper runs, so delivery is posted to the main thread.
        Thread { screen.presenter.firePresenterEvent(TestPresenter.Events.PING, 7) }.apply { start(); join() }
        assertTrue(screen.events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TestPresenter.Events.PING to 7, screen.events.single().let { it.type to it.data })
    }

    @Test
    fun dialogsAreBuiltAfreshAndGrantedPermissionsAreNotAskedAgain() {
        controller.get().flow().goTo(TestScreens.FIRST)
        val screen = top
        // Showing the same dialog id again dismisses the first dialog and builds a new one, so
        // createDialog runs twice.
        screen.showDialog(1, args("a"))
        val firstDialog = ShadowDialog.getLatestDialog()
        screen.showDialog(1, args("b"))
        assertEquals(2, screen.dialogsBuilt)
        assertFalse(firstDialog.isShowing)
        assertNotSame(firstDialog, ShadowDialog.getLatestDialog())

        val shadowActivity = shadowOf(controller.get())
        // A permission that is already granted is not requested at all, so the shadow activity
        // records no request.
        shadowOf(controller.get().application).grantPermissions(Manifest.permission.READ_CONTACTS)
        screen.requestPermission(Manifest.permission.READ_CONTACTS, 999, "")
        assertNull(shadowActivity.lastRequestedPermission)

        // A permission that is not granted is requested with its code, and the activity forwards
        // the result to the screen by that code.
        screen.requestPermission(Manifest.permission.WRITE_CONTACTS, 143, "")
        assertEquals(143, shadowActivity.lastRequestedPermission.requestCode)
        controller.get().onRequestPermissionsResult(143, arrayOf(Manifest.permission.WRITE_CONTACTS),
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(143), screen.permissionResults)
    }
}

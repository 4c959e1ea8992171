/*
 * Runs the launcher's onboarding and provisioning flows against a local provisioning server. Each
 * test instance starts its own server and, in init, resets the settings: onboarding, device
 * registration and push are on, credentials and activation code are empty, the state is logged
 * out, and registration points at the server. Tests then override single settings before launching
 * MainActivity. eventually runs the main looper until a condition holds, because registration and
 * login finish asynchronously.
 */
package com.lanvino.voip.ui.login.onboarding

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import com.google.firebase.iid.FirebaseInstanceId
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttUnicastIpRange
import com.lanvino.common.ui.webview.CpcWebView
import com.lanvino.common.util.Utils
import com.lanvino.standin.ProvisioningServer
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    private val settings = BriaGraph.settings
    /**
     * Started when the test instance is built, so each test gets its own server; tearDown stops
     * it.
     */
    private val server = ProvisioningServer.start()
    /**
     * The server keys registrations by this hashed id, as the first test reads the push token and
     * password under it.
     */
    private val deviceId = Utils.System.getHashedDeviceId(app)

    init {
        // Makes the shadow package manager report Google Play services as installed before any
        // launch.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        val tx = settings.startTransaction()
        // All settings are written in one transaction and applied together by commitUpdates.
        for (flag in listOf(ESetting.FeatureOnboarding, ESetting.FeatureDeviceRegistration, ESetting.FeaturePush)) tx[flag] = true
        for (flag in listOf(ESetting.DeviceRegNeedsActivationCode, ESetting.RegisterOnboardingComplete, ESetting.OnboardingInProgress)) tx[flag] = false
        for (key in listOf(ESetting.ProvisioningUsername, ESetting.ProvisioningPassword, ESetting.ProvisioningServerUrl, ESetting.ActivationCode)) tx[key] = ""
        tx[ESetting.ProvisioningState] = EProvisioningState.LoggedOut.name
        tx[ESetting.DeviceRegistrationUrl] = server.url(ProvisioningServer.REGISTER)
        tx[ESetting.UrlToOnboardingWebPage] = "https://onboarding.test/start"
        tx[ESetting.DeviceRegistrationFailedUrl] = "https://onboarding.test/failed"
        tx[ESetting.PttChannels] = emptyList<String>()
        tx.commitUpdates()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Each call builds a new MainActivity up to resume, so a later launch sees settings changed by
     * an earlier one.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Null when the launcher did not show the onboarding screen; the tests use this to tell
     * onboarding from the main tabs.
     */
    private fun MainActivity.webView(): CpcWebView? = findViewById(R.id.onboarding_web_view_screen_web_view)

    /**
     * Runs the main looper, checks, then sleeps 20 ms between tries; after 10 s check throws
     * IllegalStateException.
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun launcherRegistersTheDeviceWithItsPushTokenAndStoresThePhoneId() {
        // With no activation code needed, launching registers the device: the server stores the
        // push token under the device id, and the device id and the server's password become the
        // provisioning credentials.
        val webView = launch().webView()!!

        eventually { settings.getBool(ESetting.RegisterOnboardingComplete) }
        assertEquals(FirebaseInstanceId.getInstance().token, server.pushTokenOf(deviceId))
        assertEquals(deviceId, settings.getStr(ESetting.ProvisioningUsername))
        assertEquals(server.passwordOf(deviceId), settings.getStr(ESetting.ProvisioningPassword))
        assertFalse(settings.getBool(ESetting.OnboardingInProgress))
        assertEquals("https://onboarding.test/start", shadowOf(webView).lastLoadedUrl)

        // a link that no installed app takes is ignored; the next goes to the app that takes it
        shadowOf(app).checkActivities(true)
        val dial = Intent(Intent.ACTION_VIEW, Uri.parse("tel:123"))
        // Only tel: links get a resolving activity; both links return true, so the web view loads
        // neither itself, and only the dial intent is started.
        shadowOf(app.packageManager).addResolveInfoForIntent(dial, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer.test"; name = "Dial" } })
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "mailto:help@onboarding.test"))
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "tel:123"))
        assertEquals(dial.data, shadowOf(app).nextStartedActivity?.data)

        // once complete, the launcher goes straight to its tabs
        assertNull(launch().webView())
    }

    @Test
    fun wrongActivationCodeShowsTheFailedPageAndTheRightOneStoresTheCredentials() {
        // The server knows only code 1234, so the stored 9999 sends the web view to the failed
        // page and leaves the password empty; after the switch to 1234, a fresh launch stores that
        // code's user and password.
        server.addActivationCode("1234", "alice", "secret")
        settings[ESetting.DeviceRegNeedsActivationCode] = true
        settings[ESetting.ActivationCode] = "9999"

        val webView = launch().webView()!!
        eventually { shadowOf(webView).lastLoadedUrl == "https://onboarding.test/failed" }
        assertFalse(settings.getBool(ESetting.RegisterOnboardingComplete))
        assertEquals("", settings.getStr(ESetting.ProvisioningPassword))

        settings[ESetting.ActivationCode] = "1234"
        launch()
        eventually { settings.getBool(ESetting.RegisterOnboardingComplete) }
        assertEquals("alice", settings.getStr(ESetting.ProvisioningUsername))
        assertEquals("secret", settings.getStr(ESetting.ProvisioningPassword))
    }

    @Test
    fun storedCredentialsLogInAndTheProvisionedPttSettingsApply() {
        // The profile gives two channels, port 5004 and two ranges, the second without an end;
        // only the complete range is expected in the settings.
        server.addUser("bob", "pw")
        server.setProfile("bob", "<cpc_mobile><push_to_talk><ptt_channels>alpha,beta</ptt_channels>"
                + "<unicast port=\"5004\"><ip_ranges><range start=\"10.1.0.1\" end=\"10.1.0.9\"/><range start=\"10.2.0.1\"/>"
                + "</ip_ranges></unicast></push_to_talk></cpc_mobile>")
        settings[ESetting.FeatureDeviceRegistration] = false
        settings[ESetting.ProvisioningUsername] = "bob"
        settings[ESetting.ProvisioningPassword] = "pw"
        settings[ESetting.ProvisioningServerUrl] = server.url(ProvisioningServer.LOGIN)

        // The activity is only created at first so the web view can be read before start and
        // resume run; the null lastLoadedUrl then shows that stored credentials log in without
        // loading the page.
        val launcher = Robolectric.buildActivity(MainActivity::class.java).create()
        val webView = launcher.get().webView()!!
        launcher.start().postCreate(null).resume().visible()

        eventually { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn }
        assertNull(shadowOf(webView).lastLoadedUrl)
        // the launcher leaves the onboarding screen for its tabs without a restart
        eventually { launcher.get().webView() == null }
        assertEquals(View.VISIBLE, launcher.get().findViewById<View>(R.id.main_tabs).visibility)
        assertNotNull(launcher.get().findViewById<View>(R.id.contacts_list_screen_tabs))
        assertEquals(listOf("alpha", "beta"), settings.getList(ESetting.PttChannels, String::class.java))
        assertEquals(5004, settings.getInt(ESetting.PttUnicastPort))
        assertEquals(listOf(PttUnicastIpRange("10.1.0.1", "10.1.0.9")), settings.getList(ESetting.PttUnicastIpRanges, PttUnicastIpRange::class.java))

        // a wrong password logs out and leaves the settings as they were
        BriaGraph.provisioning.logIn("bob", "wrong", server.url(ProvisioningServer.LOGIN))
        eventually { BriaGraph.provisioning.loginState == EProvisioningState.LoggedOut }
        // The port still reads 5004 after the failed login.
        assertEquals(5004, settings.getInt(ESetting.PttUnicastPort))
    }

    @Test
    fun pageLinkHandsOverTheServerAndCredentialsAndLogsIn() {
        server.addUser("carol", "pw2")
        settings[ESetting.FeatureDeviceRegistration] = false
        val activity = launch()
        val webView = activity.webView()!!
        // Orientation is locked while onboarding is shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.requestedOrientation)
        assertEquals("https://onboarding.test/start", shadowOf(webView).lastLoadedUrl)

        // The server URL is encoded so that its own query characters do not split the link's
        // parameters.
        val link = "luckyprov://login?username=carol&password=pw2&url=" + Uri.encode(server.url(ProvisioningServer.LOGIN))
        // True means the web view does not load the link; its parameters drive the login instead.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))

        eventually { BriaGraph.provisioning.loginState == EProvisioningState.LoggedIn }
        assertEquals("carol", settings.getStr(ESetting.ProvisioningUsername))
        // the link is logged without its password
        assertEquals(emptyList<String>(), ShadowLog.getLogs().map { it.msg }.filter { it.contains("pw2") })
        // Logging in from a link turns on remembering the password.
        assertTrue(settings.getBool(ESetting.ProvisioningRememberPassword))
        // logged in, the launcher no longer shows onboarding; with onboarding off it never does
        assertNull(launch().webView())
        // Resetting the state to logged out while turning onboarding off shows that the feature
        // flag alone keeps the web view away.
        settings[ESetting.ProvisioningState] = EProvisioningState.LoggedOut.name
        settings[ESetting.FeatureOnboarding] = false
        assertNull(launch().webView())
    }

    @Test
    fun aLinkThatNoAppHandlesIsIgnoredAndTheNextLinkStillLoads() {
        settings[ESetting.FeatureDeviceRegistration] = false
        settings[ESetting.ProvisioningServerUrl] = server.url(ProvisioningServer.LOGIN)
        val webView = launch().webView()!!
        assertEquals("https://onboarding.test/start", shadowOf(webView).lastLoadedUrl)

        // no installed app takes mailto: links
        shadowOf(app).checkActivities(true)
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "mailto:help@onboarding.test"))
        // False means the web view loads the page itself, and the earlier ignored link does not
        // stop it.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://onboarding.test/next"))
        assertEquals("https://onboarding.test/next", shadowOf(webView).lastLoadedUrl)
    }
}

/*
 * Feeds FCM messages straight into a newly built receiver service, with the sender id setting at
 * 4711 and a provisioning server started for each test. It checks that only the configured
 * sender's pushes are dispatched and start ControllersService. It also checks that a type 1 push
 * holds a wake lock until the next push, and that a contentsAvailable push clears app data when
 * the server has the device marked for a wipe.
 */
package com.lanvino.common.controller.push_old

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.push_old.fcm.FCMMessageReceiverService
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.PushMessageDispatcher
import com.lanvino.common.util.ControllersService
import com.lanvino.standin.ProvisioningServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = RuntimeEnvironment.getApplication()
    private val settings = BriaGraph.settings
    /**
     * Started per test instance and stopped in tearDown.
     */
    private val server = ProvisioningServer.start()

    /**
     * Runs per test, so every test sees 4711 as the accepted sender.
     */
    init {
        settings[ESetting.PushGcmProjectId] = "4711"
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Each call builds a fresh service instance, so anything kept between pushes, such as the wake
     * lock, lives outside the instance.
     */
    private fun receive(from: String, data: Map<String, String>) =
            Robolectric.buildService(FCMMessageReceiverService::class.java).create().get().onMessageReceived(RemoteMessage(from, data))

    @Test
    fun pushFromTheConfiguredSenderReachesTheDispatcherAndStartsTheService() {
        // Subscribed before the pushes, so no dispatch is missed.
        val dispatched = PushMessageDispatcher.observable.test()
        // Cleared so the next started service can only come from these pushes.
        shadowOf(app).clearStartedServices()

        // The sender 999 does not match 4711, so this push is not dispatched; only "news" is
        // counted below.
        receive("999", mapOf("type" to "2", "event" to "ignored"))
        receive("4711", mapOf("type" to "2", "event" to "news"))

        dispatched.assertValueCount(1)
        assertEquals("news", dispatched.values()[0].getString("event"))
        // The service start is checked only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ControllersService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun anIncomingCallPushKeepsTheWakeLockUntilAnotherPushComes() {
        receive("4711", mapOf("type" to "1", "event" to "call"))
        // The latest wake lock is the one the call push took.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)

        receive("4711", mapOf("type" to "2", "event" to "news"))
        assertFalse(lock.isHeld)
    }

    @Test
    fun contentsAvailablePushWipesWhenTheServerSaysSo() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        // The server knows this device and marks it for a wipe.
        server.addUser("dev-1", "phone-1")
        server.wipe("dev-1")
        // The credentials and refresh URL are committed together before the push arrives.
        val tx = settings.startTransaction()
        tx[ESetting.ProvisioningUsername] = "dev-1"
        tx[ESetting.ProvisioningPassword] = "phone-1"
        tx[ESetting.ProvisioningRefreshUrl] = server.url(ProvisioningServer.REFRESH)
        tx.commitUpdates()

        receive("4711", mapOf("cpc" to "{\"event\":\"contentsAvailable\"}"))

        // the module keeps the context it was built with
        val context = OnboardingModule::class.java.getDeclaredField("mContext").apply { isAccessible = true }
                .get(BriaGraph.onboardingModule) as Context
        // Checked on the module's own context, because the clearing is recorded there.
        val packageManager = Shadow.extract<ShadowApplicationPackageManager>(context.packageManager)
        // The wipe runs apart from the test thread, so this polls in real time for up to 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (context.packageName !in packageManager.clearedApplicationUserDataPackages && System.currentTimeMillis() < end) {
            Thread.sleep(20)
        }
        assertTrue(context.packageName in packageManager.clearedApplicationUserDataPackages)
    }
}

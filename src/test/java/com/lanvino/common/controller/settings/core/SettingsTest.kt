/*
 * Checks the Settings store on a Robolectric application. The tests cover observers attached
 * weakly per key, transactions that batch notifications, the owner value with its own observers,
 * persistence across instances, and defaults from resources. Settings.get(context) supplies the
 * instance under test, while valuesPersistForANewInstance builds a separate Settings(context) to
 * read stored values back. The Rx wrappers RxSettings and RxSettingsOwner are checked beside the
 * plain observers.
 */
package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.pushtotalk.PttUnicastIpRange
import com.lanvino.common.util.rx.RxSettings
import com.lanvino.common.util.rx.RxSettingsOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val settings = Settings.get(context)

    /**
     * Keeps each notification's changed-key set in order and counts owner notifications.
     */
    private class Recorder : ISettingsObserver, ISettingsOwnerObserver {
        val changes = mutableListOf<Set<ESetting>>()
        var ownerChanges = 0
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            changes += changedSettings
        }
        override fun onOwnerChanged() {
            ownerChanges++
        }
    }

    /** Held by the test as the graph holds it: the Rx wrappers observe the settings weakly. */
    private val rxSettings by lazy { RxSettings(settings) }

    @Test
    fun aChangeReachesObserversOfItsKeyAndItsRxStream() {
        val recorder = Recorder()
        // The observer watches only these two keys, so the Vibrate change must not reach it.
        settings.attachWeakObserver(recorder, setOf(ESetting.PushToTalkEnabled, ESetting.PttDefaultChannel))
        // The stream emits the current value on subscribe, true, before any change.
        val enabled = rxSettings.pushToTalkEnabled.test()

        settings[ESetting.Vibrate] = false
        settings[ESetting.PushToTalkEnabled] = false
        // Writing the same value again is no change, so there is one notification and a single
        // false.
        settings[ESetting.PushToTalkEnabled] = false

        assertEquals(listOf(setOf(ESetting.PushToTalkEnabled)), recorder.changes)
        enabled.assertValues(true, false)

        settings.detachObserver(recorder)
        settings[ESetting.PttDefaultChannel] = "ops"
        // After detaching, the PttDefaultChannel change adds nothing.
        assertEquals(1, recorder.changes.size)
    }

    @Test
    fun aTransactionNotifiesOnceWithAllChangedKeys() {
        val recorder = Recorder()
        // Sms is watched but left out of the expected set, so the test expects writing true to it
        // to count as no change.
        settings.attachWeakObserver(recorder, setOf(ESetting.GcmAppVersion, ESetting.GcmRegistrationId, ESetting.Sms))
        val tx = settings.startTransaction()
        tx[ESetting.GcmAppVersion] = 7
        tx[ESetting.GcmRegistrationId] = "token"
        tx[ESetting.Sms] = true
        // The whole transaction yields a single notification holding both changed keys.
        tx.commitUpdates()

        assertEquals(listOf(setOf(ESetting.GcmAppVersion, ESetting.GcmRegistrationId)), recorder.changes)
        assertEquals("token", settings.getStr(ESetting.GcmRegistrationId))
    }

    @Test
    fun anOwnerChangeReachesOwnerObserversAndRxSettingsOwner() {
        val recorder = Recorder()
        settings.attachWeakOwnerObserver(recorder)
        val owners = RxSettingsOwner(settings).behaviorObservable.test()

        settings.owner = "alice"
        // The repeated owner counts once.
        settings.owner = "alice"

        assertEquals(1, recorder.ownerChanges)
        // RxSettingsOwner first emits the current owner, an empty string.
        owners.assertValues("", "alice")
    }

    @Test
    fun valuesPersistForANewInstance() {
        val ranges = listOf(PttUnicastIpRange("10.0.0.1", "10.0.0.9"))
        settings[ESetting.PttUnicastIpRanges] = ranges
        settings[ESetting.PttChannels] = listOf("a", "b")
        settings[ESetting.PttUnicastPort] = 5000
        settings.owner = "bob"

        val reopened = Settings(context)
        assertEquals(ranges, reopened.getList(ESetting.PttUnicastIpRanges, PttUnicastIpRange::class.java))
        // The Rx stream for ranges emits the stored list at once on subscribe.
        RxSettings(reopened).pttUnicastIpRanges.test().assertValues(ranges)
        val channels = reopened.getList(ESetting.PttChannels, String::class.java)
        // getList returns a MutableList here; the removal is checked only on that list.
        channels.remove("a")
        assertEquals(listOf("b"), channels)
        assertEquals(5000, reopened.getInt(ESetting.PttUnicastPort))
        assertEquals("bob", reopened.owner)
    }

    @Test
    fun defaultsComeFromTheResource() {
        assertTrue(settings.getBool(ESetting.NotificationsEnabled))
        assertFalse(settings.getBool(ESetting.FeaturePushToTalk))
        assertEquals("#1976D2", settings.getStr(ESetting.ColorBrandTint))
        assertEquals("content://settings/system/ringtone", settings.getStr(ESetting.Ringtone))
        // Settings with no stored value read as an empty string, 0, or an empty list.
        assertEquals("", settings.getStr(ESetting.ProvisioningUsername))
        assertEquals(0, settings.getInt(ESetting.GcmAppVersion))
        assertEquals(emptyList<String>(), settings.getList(ESetting.PttPinnedChannels, String::class.java))
    }
}

/*
 * Drives NetworkModule through Robolectric's ConnectivityManager shadow and checks what the module
 * and its observers see. Each simulated report sets the active NetworkInfo, broadcasts the
 * connectivity action and drains the main looper. The test then checks three things: the module's
 * connectionType, the callbacks the attached observer logged as strings in told, and the events
 * ConnectivityObservable emitted. Because told is a plain list, the order of callbacks and the
 * absence of repeats can both be asserted directly.
 */
package com.lanvino.common.network

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.robolectric.RuntimeEnvironment
import com.lanvino.common.network.INetworkObserver.EMobileType
import com.lanvino.common.network.INetworkObserver.ENetworkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class NetworkModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    private val told = mutableListOf<String>()
    private val observer = object : INetworkObserver {
        override fun onNetworkConnected(conType: ENetworkType, cellType: EMobileType) { told += "connected $conType $cellType" }
        override fun onNetworkDisconnected() { told += "disconnected" }
    }

    /**
     * The order matters: the shadow must hold the new NetworkInfo before the broadcast goes out,
     * and idling the main looper delivers the broadcast before the caller asserts. Passing null
     * means there is no active network.
     */
    private fun platformReports(info: NetworkInfo?) {
        connectivity.setActiveNetworkInfo(info)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(app.mainLooper).idle()
    }

    @Test
    fun observersFollowThePlatformsConnectivity() {
        val module = NetworkModule(app)
        // The starting state comes from the shadow's default active network, which the test
        // expects to count as something other than NONE.
        assertNotEquals(ENetworkType.NONE, module.connectionType)
        module.attachWeakObserver(observer)
        val events = ConnectivityObservable.getObservable().test()

        platformReports(null)
        assertEquals(ENetworkType.NONE, module.connectionType)

        platformReports(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // This is a second, identical WiFi report; the assertions below expect it to add no
        // callback and no event.
        platformReports(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertEquals(listOf("disconnected", "connected WIFI NONE"), told)
        events.assertValues(ConnectivityEvent(ENetworkType.NONE, EMobileType.NONE),
                ConnectivityEvent(ENetworkType.WIFI, EMobileType.NONE))

        module.detachObserver(observer)
        platformReports(null)
        // After detaching, the null report must not reach the observer, so told keeps only the two
        // entries asserted above.
        assertEquals(2, told.size)
    }
}

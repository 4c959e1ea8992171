/*
 * Reads the active network at construction and again on every connectivity broadcast, through a
 * receiver on the application context that this class does not unregister. update maps the
 * connected network to a type and, for mobile, a generation. It returns early when both equal the
 * last stored values, so listeners only hear real changes. Otherwise it stores the values, logs
 * them, publishes a ConnectivityEvent and then calls the weakly held observers.
 */
package com.lanvino.common.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.lanvino.common.network.INetworkObserver.EMobileType
import com.lanvino.common.network.INetworkObserver.ENetworkType
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate

/**
 * The data connection as the platform's ConnectivityManager reports it. On each change, observers
 * are told (on the main thread) and [ConnectivityObservable] publishes it.
 */
@Suppress("DEPRECATION")
class NetworkModule(context: Context) : IObservable<INetworkObserver> {

    private val observers = SyncObservableDelegate<INetworkObserver>()
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Volatile
    var connectionType = ENetworkType.NONE
        private set

    /**
     * Not volatile, because it is only read and written inside the synchronized update.
     */
    private var mobileType = EMobileType.NONE

    /**
     * The first update runs before the receiver exists, so the state is correct before any
     * broadcast arrives; no observer can be attached yet, but ConnectivityObservable still hears
     * of a live network.
     */
    init {
        update()
        context.applicationContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = update()
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun attachWeakObserver(observer: INetworkObserver) = observers.attachWeakObserver(observer)

    override fun detachObserver(observer: INetworkObserver) = observers.detachObserver(observer)

    /**
     * Synchronized so the call from init and calls from broadcasts cannot interleave between the
     * early-return check and the stores.
     */
    @Synchronized
    private fun update() {
        // A network that exists but is not connected counts as NONE.
        val info = connectivityManager.activeNetworkInfo?.takeIf { it.isConnected }
        val type = when (info?.type) {
            null -> ENetworkType.NONE
            ConnectivityManager.TYPE_WIFI -> ENetworkType.WIFI
            ConnectivityManager.TYPE_MOBILE -> ENetworkType.MOBILE
            else -> ENetworkType.OTHER
        }
        // info cannot be null here, because MOBILE only comes from a non-null type.
        val mobile = if (type == ENetworkType.MOBILE) mobileTypeOf(info!!.subtype) else EMobileType.NONE
        // Example: Wi-Fi followed by Wi-Fi returns here, while mobile LTE followed by mobile NR
        // passes, because the mobile type differs.
        if (type == connectionType && mobile == mobileType) return
        connectionType = type
        mobileType = mobile
        Log.i(TAG, "Network: $type $mobile")
        ConnectivityObservable.notifyNewValue(ConnectivityEvent(type, mobile))
        observers.notifyObservers {
            if (type == ENetworkType.NONE) it.onNetworkDisconnected() else it.onNetworkConnected(type, mobile)
        }
    }

    /**
     * Any subtype not listed, such as UMTS or HSPA, counts as MOBILE_3G.
     */
    private fun mobileTypeOf(subtype: Int) = when (subtype) {
        TelephonyManager.NETWORK_TYPE_UNKNOWN -> EMobileType.UNKNOWN
        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> EMobileType.MOBILE_2G
        TelephonyManager.NETWORK_TYPE_LTE -> EMobileType.MOBILE_4G
        TelephonyManager.NETWORK_TYPE_NR -> EMobileType.MOBILE_5G
        else -> EMobileType.MOBILE_3G
    }

    private companion object {
        const val TAG = "NetworkModule"
    }
}

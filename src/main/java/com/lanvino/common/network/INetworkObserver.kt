package com.lanvino.common.network

/** Told by [NetworkModule] when the data connection comes, changes or goes. */
interface INetworkObserver {

    enum class ENetworkType { NONE, WIFI, MOBILE, OTHER }

    /** The generation of a mobile connection; NONE when not on mobile data. */
    enum class EMobileType { NONE, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G, UNKNOWN }

    fun onNetworkConnected(conType: ENetworkType, cellType: EMobileType)

    fun onNetworkDisconnected()
}

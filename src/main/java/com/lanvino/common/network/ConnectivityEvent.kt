package com.lanvino.common.network

/** One change of the data connection, as published on [ConnectivityObservable]. */
data class ConnectivityEvent(val networkType: INetworkObserver.ENetworkType, val mobileType: INetworkObserver.EMobileType)

/*
 * Wraps one SIP remote sync client and forwards fetch, sync, update and count requests to it,
 * returning the client's Long result. Connection state lives in the shared RemoteSyncData. connect
 * opens a connection only when that state is None or Disconnected: it configures the settings,
 * sets the state to Connecting and then calls Connect. disconnect sets the state to Disconnected.
 * Events come from the connection manager's shared stream, narrowed to this client. setAccounts
 * pushes the current account sync strings, or disconnects when the list is empty and the account
 * type is not SIP.
 */
package com.lanvino.common.controller.remotesync.connection

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.RemoteSyncData
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.device.Device
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.pb.Remotesync
import com.rendator.sdk.pb.WebSocketSettings

import io.reactivex.Observable

class RemoteSync(
    var sipRemoteSync: SipRemoteSync,
    var remoteSyncData: RemoteSyncData,
    private val device: Device
) {
    private val TAG: String = "RemoteSync"

    /**
     * The lambda reads the sipRemoteSync property on each event, so reassigning that var changes
     * which events pass. Matching uses equals.
     */
    val observable: Observable<RemoteSyncEventHandler> =
        RemoteSyncConnectionManager.events.filter { event -> event.sipRemoteSync == sipRemoteSync }

    fun fetchConversations(
        lowestClientCreatedTime: Long,
        highestClientCreatedTime: Long,
        count: Int,
        offset: Int
    ): Long {
        return sipRemoteSync.fetchConversations(
            lowestClientCreatedTime,
            highestClientCreatedTime,
            count,
            offset
        )
    }

    fun fetchConversations(list: List<String>): Long {
        return sipRemoteSync.fetchConversations(list)
    }

    fun fetchRangeCreatedTime(
        lowestCreatedTime: Long,
        highestCreatedTime: Long,
        listItemTypes: List<Int>,
        conversationID: String,
        accountSync: String,
        includeDeleted: Boolean,
        numberOfMessages: Int,
        offset: Int,
        ascending: Boolean
    ): Long {
        return sipRemoteSync.fetchRangeCreatedTime(
            lowestCreatedTime,
            highestCreatedTime,
            listItemTypes,
            conversationID,
            accountSync,
            includeDeleted,
            numberOfMessages,
            offset,
            ascending
        )
    }


    /**
     * Takes the same parameters as fetchRangeCreatedTime, but the range bounds are revisions
     * instead of created times.
     */
    fun fetchRangeRevision(
        lowestRevision: Long,
        highestRevision: Long,
        listItemTypes: List<Int>,
        conversationID: String,
        accountSync: String,
        includeDeleted: Boolean,
        numberOfMessages: Int,
        offset: Int,
        ascending: Boolean
    ): Long {
        return sipRemoteSync.fetchRangeRevision(
            lowestRevision,
            highestRevision,
            listItemTypes,
            conversationID,
            accountSync,
            includeDeleted,
            numberOfMessages,
            offset,
            ascending
        )
    }

    fun syncItem(remoteSyncItem: Remotesync.RemoteSyncItem): Long {
        return sipRemoteSync.syncItem(remoteSyncItem)
    }

    fun syncItems(list: List<Remotesync.RemoteSyncItem>): Long {
        return sipRemoteSync.syncItems(list)
    }

    fun updateItem(serverId: Long, clientId: String, read: Boolean, deleted: Boolean, state: Int): Long {
        return sipRemoteSync.updateItem(serverId, clientId, read, deleted, state)
    }

    /**
     * Same as the five-argument updateItem, but also forwards a call duration.
     */
    fun updateItem(
        serverId: Long,
        clientId: String,
        read: Boolean,
        deleted: Boolean,
        state: Int,
        callDuration: Int
    ): Long {
        return sipRemoteSync.updateItem(serverId, clientId, read, deleted, state, callDuration)
    }

    fun updateItems(
        listOfAccounts: List<String>,
        listItemTypes: List<Int>,
        listConversationIds: List<String>,
        listServerIds: List<Long>,
        read: Boolean,
        deleted: Boolean
    ): Long {
        return sipRemoteSync.updateItems(
            listOfAccounts,
            listItemTypes,
            listConversationIds,
            listServerIds,
            read,
            deleted
        )
    }

    fun updateConversation(
        accountSync: String,
        conversationID: String,
        hiClientCreatedTime: Long,
        areItemsRead: Boolean,
        deleted: Boolean
    ): Long {
        return sipRemoteSync.updateConversation(
            accountSync,
            conversationID,
            hiClientCreatedTime,
            areItemsRead,
            deleted
        )
    }

    fun getMessageCount(accountSyncString: String, list: ArrayList<Int>): Long {
        return sipRemoteSync.getMessageCount(accountSyncString, list)
    }

    private fun shouldConnect(remoteSyncData: RemoteSyncData): Boolean {
        // === on enum constants behaves like ==. Connecting or any state other than None and
        // Disconnected makes connect do nothing.
        return remoteSyncData.state === ERemoteSyncState.None
                || remoteSyncData.state === ERemoteSyncState.Disconnected
    }

    private fun openConnection(data: RemoteSyncData) {
        Log.d(TAG, "Open connection for account: ${data.accountSyncString}")

        // Step 1: configure settings
        val settings = configureSettings(data)
        // Settings are pushed before the state becomes Connecting and before Connect is issued, so
        // the connect request uses this data's server, password and accounts.
        sipRemoteSync.ConfigureSettings(settings)

        // Step 2: set connection state to connecting
        data.state = ERemoteSyncState.Connecting

        // Step 3: make connect request
        val requestId = sipRemoteSync.Connect()
        Log.d(
            TAG,
            "Connect called for remote sync connection for accounts ${data.accountSyncString}, request id: $requestId"
        )
    }


    /**
     * Builds a new settings object on every call. The websocket URL is data.key.server, JSON
     * payload logging is off, and the password, account list and device info are added.
     */
    private fun configureSettings(data: RemoteSyncData): Remotesync.RemoteSyncSettings {
        val remoteSyncSettings = Remotesync.RemoteSyncSettings()

        val webSocketSettings = WebSocketSettings()
        webSocketSettings.setWebSocketURL(data.key.server)
        webSocketSettings.setLogJSONPayload(false)
        remoteSyncSettings.setWebSocketSettings(webSocketSettings)

        remoteSyncSettings.setPassword(data.password)

        val accounts = ArrayList<String>()
        var i = 0
        // add(i++, sas) always inserts at the current size, so it appends and keeps the source
        // order; for example [a, b] lands at indices 0 and 1.
        for (sas in data.accountSyncString) {
            accounts.add(i++, sas)
            Log.d(TAG, "Account sync string: $sas")
        }
        remoteSyncSettings.setAccounts(accounts)

        val clientDeviceInfo = Remotesync.ClientDeviceInfo()
        // If reading the hashed device id throws SecurityException, the hash is left unset and the
        // settings are still returned with the device name and platform.
        try {
            clientDeviceInfo.setClientDeviceHash(
                Utils.System.getHashedDeviceId(
                    BriaGraph.application.applicationContext
                )
            )
        } catch (e: SecurityException) {
            Log.e(TAG, "Currently, application will not be entered without phone permission: $e")
        }
        clientDeviceInfo.setClientDeviceName(device.deviceModelVerbose)
        clientDeviceInfo.setClientDevicePlatform("Android")
        remoteSyncSettings.setClientDeviceInfo(clientDeviceInfo)
        return remoteSyncSettings
    }

    /**
     * Guarded by shouldConnect, so repeated calls while Connecting send no second connect request.
     */
    fun connect() {
        if (shouldConnect(remoteSyncData)) {
            Log.d(
                TAG,
                "Open connection called for remote sync for accounts: " + remoteSyncData.accountSyncString + ", sipRemoteSync: " + sipRemoteSync
            )
            openConnection(remoteSyncData)
        }
    }

    fun disconnect() {
        Log.d(
            TAG,
            "Disconnect called on remote sync connection for accounts: " + remoteSyncData.accountSyncString
        )
        // When the feature check fails, the method returns without calling Disconnect and leaves
        // the state unchanged.
        if (!RemoteSyncUtil.checkFeature()) {
            Log.d(TAG, "Remote sync feature is disabled")
            return
        }
        sipRemoteSync.Disconnect()
        Log.d(TAG, "Disconnect called for remote sync for accounts " + remoteSyncData.accountSyncString)
        // The state is set to Disconnected after the Disconnect call, which lets a later connect
        // pass shouldConnect and open the connection again.
        remoteSyncData.state = ERemoteSyncState.Disconnected
    }

    fun setAccounts() {
        Log.d(
            TAG,
            "Set accounts - sync acc size: ${remoteSyncData.accountSyncString.size}, loggedIn: ${remoteSyncData.state.name}"
        )
        // Disconnects only when both conditions hold. A SIP account type with an empty list still
        // sends an empty account list to the client.
        if (remoteSyncData.accountSyncString.isEmpty()
            && remoteSyncData.accountType != EAccountType.Sip
        ) {
            disconnect()
            return
        }
        // The client receives a new ArrayList copy of the current sync strings, not the live
        // collection.
        val reqId =
            sipRemoteSync.setAccounts(ArrayList<String>(remoteSyncData.accountSyncString))
        Log.d(TAG, "SetAccounts request sent, reqId: $reqId")
    }

    fun containsAccount(account: Account): Boolean {
        // Matches only the exact sync string rebuilt from the account's data.
        return remoteSyncData.accountSyncString.contains(RemoteSyncUtil.createAccountSyncString(account.getData()))
    }
}

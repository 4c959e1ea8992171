/*
 * Wraps an SDK remote sync object, created from the given API with an RxSyncHandler's SDK-side
 * handler, so SDK events come out as the handler's Rx streams, which are re-exposed unchanged. The
 * connection state is cached from the connectionState stream, subscribed in init, and connect and
 * disconnect read that cache to skip redundant SDK calls. configure maps ConnectionSettings onto
 * SDK settings. send lets each request pick its own SDK call. dispose disconnects and then ends
 * the state subscription.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.Log
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.pb.Remotesync

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign

class RemoteSyncConnection constructor(private val sipRemoteSyncApi: SipRemoteSyncApi) : SyncConnection {

    private val TAG = javaClass.simpleName

    private val handler = RxSyncHandler()
    private val composite  = CompositeDisposable()
    /**
     * Starts as Disconnected and changes only through the connectionState subscription in init, so
     * it can lag behind the SDK until an update arrives.
     */
    private var currentState : ERemoteSyncStateNew = ERemoteSyncStateNew.Disconnected

    private val sipSync: SipRemoteSync

    override val state: ERemoteSyncStateNew
        get() = currentState

    override val itemsSynced: Observable<RemoteSyncResponse.SyncItemsComplete> = handler.itemsSynced
    override val conversationsFetched: Observable<RemoteSyncResponse.FetchConversationComplete> = handler.conversationsFetched
    override val accountsSet: Observable<RemoteSyncResponse.SetAccounts> = handler.accountsSet
    override val itemsUpdated: Observable<RemoteSyncResponse.UpdateItemsComplete> = handler.itemsUpdated
    override val itemUpdated: Observable<RemoteSyncResponse.UpdateItemComplete> = handler.itemUpdated
    override val messageCount: Observable<RemoteSyncResponse.MessageCount> = handler.messageCount
    override val conversationUpdated: Observable<RemoteSyncResponse.ConversationUpdated> = handler.conversationUpdated
    override val error: Observable<RemoteSyncResponse.Error> = handler.error
    override val fetchRange: Observable<RemoteSyncResponse.FetchRangeComplete> = handler.fetchRange
    override val connectionState: Observable<RemoteSyncUpdate.ConnectionStateUpdate> = handler.connectionState
    override val notificationUpdate: Observable<RemoteSyncUpdate.NotificationUpdate> = handler.notificationUpdate
    override val timestampDelta: Observable<RemoteSyncUpdate.TimestampDelta> = handler.timestampDelta
    override val notificationUpdates: Observable<RemoteSyncUpdate.ItemsUpdated> = handler.notificaitonUpdates

    init {

        // handler.sdkHandler is passed in here so that SDK callbacks feed the handler's
        // observables read by all the streams above.
        sipSync = sipRemoteSyncApi.Create(handler.sdkHandler)

        connectionState
            .subscribe({ update ->
                Log.d(
                    TAG,
                    "State update: Prev : " + state + " - Current " + update.domainCurrentState
                )
                currentState = update.domainCurrentState
            }, { e -> Log.e(TAG, "Error occurred on state stream.", e) })
            .also { composite += it }

    }

    override fun connect() {
        // Only Connected is skipped, so every other state, including Disconnected, still calls
        // Connect.
        if(state == ERemoteSyncStateNew.Connected){
            Log.d(TAG, "No need to connect already connected")
            return
        }
        sipSync.Connect()
    }

    override fun disconnect() {
        // Only Disconnected is skipped, so every other state still calls Disconnect.
        if(state == ERemoteSyncStateNew.Disconnected) {
            Log.d(TAG, "No need to connect already disconnected")
            return
        }
        sipSync.Disconnect()
    }

    override fun configure(settings: ConnectionSettings) {
        // Fields are copied one to one, with deviceInfo going into clientDeviceInfo.
        val sdkSettings = Remotesync.RemoteSyncSettings().apply {
            webSocketSettings = settings.webSocketSettings
            accounts = settings.accounts
            clientDeviceInfo = settings.deviceInfo
            password = settings.password
        }

        sipSync.ConfigureSettings(sdkSettings)
    }

    override fun dispose() {
        // Disconnect runs while the state subscription is still live. After composite.dispose the
        // cached state is frozen, so later connect or disconnect calls would act on a stale value.
        disconnect()
        composite.dispose()
    }

    /**
     * The request chooses the SDK method on sipSync, and its Long? result is returned unchanged.
     */
    override fun send(request: SyncRequestNew): Long? = request.send(sipSync)

    override fun setState(type: Int, state: Int): Int {
        // This thin delegate returns the SDK helper's Int result unchanged, as do the two methods
        // below.
        return sipSync.SetCallHistoryTypeBitsHelper(type,state)
    }

    override fun setCallUtilizationState(type: Int, state: Int): Int {
        return sipSync.SetCallFeatureUtilizationBitsHelper(type, state)
    }

    override fun getCallIndex(state: Int): Int {
        return sipSync.GetCallHistoryTypeHelper(state)
    }

}

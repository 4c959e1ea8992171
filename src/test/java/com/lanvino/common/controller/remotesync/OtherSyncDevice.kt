/*
 * Acts as a second client of the sync server, built on the SDK. It is set up with the URL, the
 * password "secret", one account and its own device hash, and it connects at construction. Adapter
 * callbacks push answers and notifications into ReplaySubjects, so a test that subscribes late
 * still sees earlier events. items() sends a range fetch and waits for the answer carrying its
 * request id.
 */
package com.lanvino.common.controller.remotesync

import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.handler.SipRemoteSyncHandler
import com.rendator.sdk.pb.Remotesync
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.ConversationUpdatedEvent
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.NotificationUpdateEvent
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent
import com.rendator.sdk.pb.WebSocketSettings
import io.reactivex.subjects.ReplaySubject
import java.util.concurrent.TimeUnit

/** Another device on the sync server at [url], seeing [account]'s items: what the server answers and pushes to it. */
class OtherSyncDevice(url: String, val account: String) : SipRemoteSyncHandler.SipRemoteSyncAdapter() {
    /**
     * Replay subjects keep every event from construction on.
     */
    val synced = ReplaySubject.create<SyncItemsCompleteEvent>()
    val fetched = ReplaySubject.create<FetchRangeCompleteEvent>()
    val pushed = ReplaySubject.create<Remotesync.RemoteSyncItem>()
    val conversations = ReplaySubject.create<ConversationUpdatedEvent>()
    /**
     * Created with this object as handler, before the settings are set in init.
     */
    val sync: SipRemoteSync = SipRemoteSyncApi.get(null).Create(this)

    init {
        // Settings must be in place before Connect.
        sync.ConfigureSettings(Remotesync.RemoteSyncSettings().apply {
            webSocketSettings = WebSocketSettings().apply { webSocketURL = url }
            password = "secret"
            accounts = listOf(account)
            clientDeviceInfo = Remotesync.ClientDeviceInfo().apply { clientDeviceHash = "other-device" }
        })
        sync.Connect()
    }

    override fun onSyncItemsComplete(sync: SipRemoteSync, event: SyncItemsCompleteEvent) = synced.onNext(event)
    override fun onFetchRangeComplete(sync: SipRemoteSync, event: FetchRangeCompleteEvent) = fetched.onNext(event)
    /**
     * Each item of a notification is emitted on its own.
     */
    override fun onNotificationUpdate(sync: SipRemoteSync, event: NotificationUpdateEvent) = event.itemsList.forEach { pushed.onNext(it) }
    override fun onConversationUpdated(sync: SipRemoteSync, event: ConversationUpdatedEvent) = conversations.onNext(event)

    /** The account's items of [itemType] on the server, at most [max]. */
    fun items(itemType: Int, max: Int): List<Remotesync.RemoteSyncItem> {
        // Only the returned request id ties the answer to this call.
        val id = sync.fetchRangeRevision(0, 0, listOf(itemType), "", account, true, max, 0, false)
        // Filtering by request id matters because fetched replays every earlier answer. After 5 s
        // the timeout error is rethrown by blockingFirst.
        return fetched.filter { it.requestID == id }.timeout(5, TimeUnit.SECONDS).blockingFirst().itemsList
    }
}

/*
 * Contract for a remote sync connection. Its event streams match the Observables that
 * RxSyncHandler exposes. Settings go in through configure, the link is opened and closed with
 * connect and disconnect, and requests go out through send.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import io.reactivex.Observable

interface SyncConnection
{
    val error: Observable<RemoteSyncResponse.Error>

    val conversationsFetched: Observable<RemoteSyncResponse.FetchConversationComplete>

    val itemsSynced: Observable<RemoteSyncResponse.SyncItemsComplete>

    val accountsSet: Observable<RemoteSyncResponse.SetAccounts>

    val itemsUpdated: Observable<RemoteSyncResponse.UpdateItemsComplete>

    val itemUpdated: Observable<RemoteSyncResponse.UpdateItemComplete>

    val messageCount: Observable<RemoteSyncResponse.MessageCount>

    val conversationUpdated: Observable<RemoteSyncResponse.ConversationUpdated>

    val connectionState: Observable<RemoteSyncUpdate.ConnectionStateUpdate>

    val fetchRange: Observable<RemoteSyncResponse.FetchRangeComplete>

    val notificationUpdate: Observable<RemoteSyncUpdate.NotificationUpdate>

    val timestampDelta: Observable<RemoteSyncUpdate.TimestampDelta>

    // RxSyncHandler spells its matching stream notificaitonUpdates, so code wiring one to the
    // other must map between the two names.
    val notificationUpdates: Observable<RemoteSyncUpdate.ItemsUpdated>

    fun configure(settings: ConnectionSettings)

    fun getCallIndex(state: Int): Int

    fun setCallUtilizationState(type: Int, state: Int): Int

    fun setState(type: Int, state: Int): Int

    fun connect()

    fun disconnect()

    val state: ERemoteSyncStateNew

    // The result is nullable, so callers have to handle null instead of assuming a value came
    // back.
    fun send(request: SyncRequestNew): Long?

    fun dispose()
}

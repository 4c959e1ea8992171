/*
 * Turns the remote sync SDK's callback interface into RxJava streams. The SDK calls methods on
 * sdkHandler, and each override wraps the raw protobuf event in a RemoteSyncResponse or
 * RemoteSyncUpdate value. It then pushes that value onto the subject for that event kind, and
 * subscribers read the matching public Observable. Because the subjects are PublishSubjects, a
 * subscriber sees only events emitted after it subscribes. Nothing is buffered or replayed, so
 * consumers must subscribe before the SDK starts calling back.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncResponse.ConversationUpdated
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncResponse.Error
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncResponse.FetchConversationComplete
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncResponse.FetchRangeComplete
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncResponse.MessageCount
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncResponse.SetAccounts
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncResponse.SyncItemsComplete
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncResponse.UpdateItemComplete
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncResponse.UpdateItemsComplete
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncUpdate.ConnectionStateUpdate
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncUpdate.ItemsUpdated
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncUpdate.NotificationUpdate
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncUpdate.TimestampDelta
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.handler.SipRemoteSyncHandler
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.*
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class RxSyncHandler {

    /**
     * toSerialized lets the SDK invoke callbacks from more than one thread while subscribers still
     * receive onNext calls one at a time, never overlapping; every subject below is built the same
     * way.
     */
    private val itemsSyncedSub: Subject<SyncItemsComplete> = PublishSubject.create<SyncItemsComplete>().toSerialized()
    /**
     * hide wraps the subject so a subscriber cannot cast the Observable back to a Subject and emit
     * into it; emitting stays private to the handler below.
     */
    val itemsSynced: Observable<SyncItemsComplete> = itemsSyncedSub.hide()

    private val conversationFetchedSub: Subject<FetchConversationComplete> = PublishSubject.create<FetchConversationComplete>().toSerialized()
    val conversationsFetched: Observable<FetchConversationComplete> = conversationFetchedSub.hide()

    private val accountsSetSubject: Subject<SetAccounts> = PublishSubject.create<SetAccounts>().toSerialized()
    val accountsSet: Observable<SetAccounts> = accountsSetSubject.hide()

    private val itemsUpdatedSubject: Subject<UpdateItemsComplete> = PublishSubject.create<UpdateItemsComplete>().toSerialized()
    val itemsUpdated: Observable<UpdateItemsComplete> = itemsUpdatedSubject.hide()

    private val itemUpdatedSubject: Subject<UpdateItemComplete> = PublishSubject.create<UpdateItemComplete>().toSerialized()
    val itemUpdated: Observable<UpdateItemComplete> = itemUpdatedSubject.hide()

    private val messageCountSubject: Subject<MessageCount> = PublishSubject.create<MessageCount>().toSerialized()
    val messageCount: Observable<MessageCount> = messageCountSubject.hide()

    private val conversationUpdatedSubject: Subject<ConversationUpdated> = PublishSubject.create<ConversationUpdated>().toSerialized()
    val conversationUpdated: Observable<ConversationUpdated> = conversationUpdatedSubject.hide()

    /**
     * Errors arrive as ordinary onNext items, and no subject here is ever completed or errored, so
     * the stream stays open after an SDK error and later errors still arrive.
     */
    private val errorSubject: Subject<Error> = PublishSubject.create<Error>().toSerialized()
    val error: Observable<Error> = errorSubject.hide()

    private val fetchRangeSubject: Subject<FetchRangeComplete> = PublishSubject.create<FetchRangeComplete>().toSerialized()
    val fetchRange: Observable<FetchRangeComplete> = fetchRangeSubject.hide()

    private val connectionStateSubject: Subject<ConnectionStateUpdate> = PublishSubject.create<ConnectionStateUpdate>().toSerialized()
    val connectionState: Observable<ConnectionStateUpdate> = connectionStateSubject.hide()

    private val notificationUpdateSubject: Subject<NotificationUpdate> = PublishSubject.create<NotificationUpdate>().toSerialized()
    val notificationUpdate: Observable<NotificationUpdate> = notificationUpdateSubject.hide()

    private val timestampDeltaSubject: Subject<TimestampDelta> = PublishSubject.create<TimestampDelta>().toSerialized()
    val timestampDelta: Observable<TimestampDelta> = timestampDeltaSubject.hide()

    /**
     * Fed by onItemsUpdated with ItemsUpdated values, a different stream from
     * notificationUpdateSubject, which onNotificationUpdate fills.
     */
    private val notificationUpdatesSubject: Subject<ItemsUpdated> = PublishSubject.create<ItemsUpdated>().toSerialized()
    val notificaitonUpdates: Observable<ItemsUpdated> = notificationUpdatesSubject.hide()

    /**
     * Each override ignores its sync argument, so events from any SipRemoteSync using this handler
     * merge into one stream per event kind.
     */
    val sdkHandler: SipRemoteSyncHandler = object: SipRemoteSyncHandler() {
        // onNext runs on whatever thread the SDK uses for the callback, so subscriber work
        // executes on that thread unless the subscriber moves it with observeOn.
        override fun onSyncItemsComplete(sync: SipRemoteSync, event: SyncItemsCompleteEvent) {
            itemsSyncedSub.onNext(SyncItemsComplete(event))
        }

        override fun onFetchConversationComplete(sync: SipRemoteSync, event: FetchConversationsCompleteEvent) {
            conversationFetchedSub.onNext(FetchConversationComplete(event))
        }

        // Connection state is wrapped as a RemoteSyncUpdate rather than a RemoteSyncResponse;
        // notification, timestamp delta and items-updated callbacks follow the same split.
        override fun onConnectionState(sync: SipRemoteSync, event: ConnectionStateEvent) {
            connectionStateSubject.onNext(ConnectionStateUpdate(event))
        }

        override fun onSetAccounts(sync: SipRemoteSync, event: SetAccountsEvent) {
            accountsSetSubject.onNext(SetAccounts(event))
        }

        override fun onUpdateItemsComplete(sync: SipRemoteSync, event: UpdateItemsCompleteEvent) {
            itemsUpdatedSubject.onNext(UpdateItemsComplete(event))
        }

        override fun onNotificationUpdate(sync: SipRemoteSync, event: NotificationUpdateEvent) {
            notificationUpdateSubject.onNext(NotificationUpdate(event))
        }

        override fun onUpdateItemComplete(sync: SipRemoteSync, event: UpdateItemCompleteEvent) {
            itemUpdatedSubject.onNext(UpdateItemComplete(event))
        }

        override fun onMessageCount(sync: SipRemoteSync, event: MessageCountEvent) {
            messageCountSubject.onNext(MessageCount(event))
        }

        override fun onConversationUpdated(sync: SipRemoteSync, event: ConversationUpdatedEvent) {
            conversationUpdatedSubject.onNext(ConversationUpdated(event))
        }

        override fun onError(sync: SipRemoteSync, event: OnErrorEvent) {
            errorSubject.onNext(Error(event))
        }

        override fun onTimestampDelta(sync: SipRemoteSync, event: TimestampDeltaEvent) {
            timestampDeltaSubject.onNext(TimestampDelta(event))
        }

        // If nobody is subscribed to fetchRange at this moment the completion is dropped, since
        // the subject keeps no history.
        override fun onFetchRangeComplete(sync: SipRemoteSync, event: FetchRangeCompleteEvent) {
            fetchRangeSubject.onNext(FetchRangeComplete(event))
        }

        // Ends up on the stream exposed as notificaitonUpdates, which subscribers must use with
        // that spelling.
        override fun onItemsUpdated(sync: SipRemoteSync, event: ItemsUpdatedEvent) {
            notificationUpdatesSubject.onNext(ItemsUpdated(event))
        }
    }
}

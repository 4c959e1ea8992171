/*
 * Tests the remote sync connection layer against a sync server that requires the password "secret"
 * per URL. The connect helper goes through RemoteSyncConnectionManager and records connection
 * states up to the first one other than 1. controllerOn runs a SyncController on the manager's
 * executor, fed with the connection's events. A recording SyncDelegate forwards the sync, update
 * and fetch answers to a ReplaySubject. The tests cover password checks, matching answers to
 * requests, held requests, selective disconnects, persistence of unsent requests by key, and
 * RemoteSyncStorageNew's save and read.
 */
package com.lanvino.common.controller.remotesync

import android.content.Context
import com.lanvino.common.controller.remotesync.connection.RemoteSync
import com.lanvino.common.controller.remotesync.connection.RemoteSyncConnectionManager
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler.OnConnectionState
import com.lanvino.common.controller.remotesync.newremotesync.RemoteSyncStorageNew
import com.lanvino.common.controller.remotesync.newremotesync.SetAccountsRequest
import com.lanvino.common.controller.remotesync.newremotesync.SyncRequestNew
import com.lanvino.common.controller.remotesync.newremotesync.UpdateItemRequest
import com.lanvino.common.controller.settings.branding.EAccountType
import com.rendator.sdk.RemoteSyncServer
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.pb.Remotesync
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.ReplaySubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteSyncTest {

    private val context = RuntimeEnvironment.getApplication()
    private val account = "sip:alice@sip.test"

    /**
     * The key is built from the type and URL, which is why separate URLs give separate stored
     * lists below.
     */
    private fun data(url: String, password: String, type: EAccountType = EAccountType.Sip) = RemoteSyncData(RemoteSyncKey(type, url)).apply {
        accountType = type
        this.password = password
        accountSyncString.add(account)
    }

    /** Connects through the manager; returns the connection and the states it went through. */
    private fun connect(url: String, password: String, type: EAccountType = EAccountType.Sip): Pair<RemoteSync, List<Int>> {
        // The password passed in is what decides whether the connection succeeds.
        RemoteSyncServer.requirePassword(url, "secret")
        val rs = RemoteSyncConnectionManager.createRemoteSyncNew(SipRemoteSyncApi.get(null), data(url, password, type))
        // Subscribed before connecting so the first state is not missed. takeUntil completes on
        // the first state other than 1 and keeps it, giving lists such as [1, 2] or [1, 3].
        val states = rs.observable.ofType(OnConnectionState::class.java).map { it.connectionStateEvent.currentState }
                .distinctUntilChanged().takeUntil { it != 1 }.test()
        RemoteSyncConnectionManager.connect(rs)
        // True only if that terminal state came within 5 s.
        assertTrue(states.awaitTerminalEvent(5, TimeUnit.SECONDS))
        return rs to states.values()
    }

    /**
     * Read on every use rather than cached.
     */
    private val executor get() = RemoteSyncConnectionManager.remoteSyncExecutor

    /** A controller fed the connection's events on the manager's one thread, as the modules do; and what its delegate got. */
    private fun controllerOn(rs: RemoteSync): Pair<SyncController, ReplaySubject<RemoteSyncEventHandler>> {
        val handled = ReplaySubject.create<RemoteSyncEventHandler>()
        val controller = SyncController(recorder(handled))
        // Events and the tests' sendRequest calls both run on this one executor, so the controller
        // never sees them at the same time.
        rs.observable.observeOn(Schedulers.from(executor)).subscribe { controller.handleEvent(it, rs) }
        return controller to handled
    }

    /**
     * The client id is parsed as the timestamp, so it must be numeric. this@RemoteSyncTest picks
     * the test's account over the item's own field.
     */
    private fun call(clientId: String) = Remotesync.RemoteSyncItem().apply {
        this.account = this@RemoteSyncTest.account
        clientID = clientId
        from = account
        to = "sip:bob@sip.test"
        clientTimestamp = clientId.toLong()
        itemType = 3
    }

    @Test
    fun connectsWithThePasswordAndFailsWithAWrongOne() {
        val (good, goodStates) = connect("ws://sync.test/good", "secret")
        // A good password goes from 1 straight to 2 and ends Connected, while a wrong one goes
        // from 1 to 3 and ends Failed.
        assertEquals(listOf(1, 2), goodStates)
        assertEquals(ERemoteSyncState.Connected, good.remoteSyncData.state)

        val (bad, badStates) = connect("ws://sync.test/bad", "wrong")
        assertEquals(listOf(1, 3), badStates)
        assertEquals(ERemoteSyncState.Failed, bad.remoteSyncData.state)
    }

    @Test
    fun answersMatchTheirRequestAndReleaseHeldUpdates() {
        val (rs, _) = connect("ws://sync.test/requests", "secret")
        val (controller, handled) = controllerOn(rs)
        // Runs sendRequest on the executor and blocks until it has returned.
        val send = { request: SyncRequest -> executor.submit { controller.sendRequest(request, rs) }.get() }

        val sync = SyncRequest.SyncItemRequest(call("7"))
        send(sync)
        val synced = handled.ofType(RemoteSyncEventHandler.OnSyncItemsComplete::class.java).timeout(5, TimeUnit.SECONDS).blockingFirst().syncItemsCompleteEvent
        // sendRequest gives the request an id, and the answer carries the same id.
        assertTrue(sync.requestId > 0)
        assertEquals(sync.requestId, synced.requestID)
        assertTrue(synced.itemsList.single().serverID > 0)

        // an update of an item without a server id waits for the item's sync answer
        send(SyncRequest.UpdateItemRequest(0, true, false, 0, "8"))
        send(SyncRequest.SyncItemRequest(call("8")))
        // The held update goes out once item 8's sync answer brings a server id, which is higher
        // than item 7's.
        val updated = handled.ofType(RemoteSyncEventHandler.OnUpdateItemComplete::class.java).timeout(5, TimeUnit.SECONDS).blockingFirst().updateItemCompleteEvent.delta
        assertEquals("8", updated.clientID)
        assertTrue(updated.itemRead)
        assertTrue(updated.serverID > synced.itemsList.single().serverID)
    }

    @Test
    fun aHeldRangeFetchGoesOutWhileAConversationFetchAwaitsItsAnswer() {
        val (rs, _) = connect("ws://sync.test/fetches", "secret")
        val (controller, handled) = controllerOn(rs)
        // in one go, so no answer comes between: a change made offline goes out ahead of the range fetch, which is
        // held; the conversation fetch goes out and is answered after the change
        executor.submit {
            // Sent without a connection, so it waits as an offline change.
            controller.sendRequest(SyncRequest.UpdateConversationRequest(account, "$account:sip:bob@sip.test", 0, true, false), null)
            controller.sendRequest(SyncRequest.FetchRangeRevisionRequest(0, 0, listOf(3), "", account, true, 10, 0, false), rs)
            controller.sendRequest(SyncRequest.FetchConversationsRequest(0, 0, 10, 0), rs)
        }.get()
        // Passes if the range fetch answer comes within 5 s.
        handled.ofType(RemoteSyncEventHandler.OnFetchRangeComplete::class.java).timeout(5, TimeUnit.SECONDS).blockingFirst()
    }

    @Test
    fun disconnectingMessageSyncsKeepsTheCallSync() {
        val (calls, _) = connect("ws://sync.test/calls", "secret")
        val (messages, _) = connect("ws://sync.test/messages", "secret", EAccountType.Xmpp)
        // Only the XMPP connection is dropped; the SIP one stays registered under its key.
        RemoteSyncConnectionManager.disconnectAllMessageBased()
        assertEquals(null, RemoteSyncConnectionManager.getRemoteSyncByKey(messages.remoteSyncData.key))
        assertEquals(calls, RemoteSyncConnectionManager.getRemoteSyncByKey(calls.remoteSyncData.key))
    }

    @Test
    fun unsentChangesOutliveTheControllerUnderTheirKey() {
        val here = data("ws://sync.test/pending", "secret")
        val elsewhere = data("ws://sync.test/other", "secret")
        val update = SyncRequest.UpdateItemRequest(5, true, false, 0x300, "9", 12)
        // With no connection both requests stay pending, and dispose stores them under here's key.
        SyncController(recorder(ReplaySubject.create())).apply {
            sendRequest(update, null)
            sendRequest(SyncRequest.SyncItemRequest(call("9")), null)
            dispose(context, here)
        }
        // Another key sees none of them.
        assertEquals(emptyList<SyncRequest>(), RemoteSyncStorage.retrieveUpdateItemPendingList(context, elsewhere).blockingGet())

        val next = SyncController(recorder(ReplaySubject.create()))
        // init takes the stored requests back out of storage, leaving it empty until the next
        // dispose.
        next.init(context, here)
        assertEquals(emptyList<SyncRequest>(), RemoteSyncStorage.retrieveUpdateItemPendingList(context, here).blockingGet())
        next.dispose(context, here)
        assertEquals(listOf(update), RemoteSyncStorage.retrieveUpdateItemPendingList(context, here).blockingGet())
        assertEquals("9", RemoteSyncStorage.retrieveRemoteSyncPendingList(context, here).blockingGet().single().item.clientID)
    }

    @Test
    fun storedRequestsComeBackAsTheirOwnTypesOnceWithoutDuplicates() {
        val storage = RemoteSyncStorageNew("alice:sync", context)
        val requests = listOf(SetAccountsRequest(listOf(account)), UpdateItemRequest(7, true, false, 1))
        // The first request is saved twice.
        storage.saveItems(requests + requests.first())
        val stored = context.getSharedPreferences("remote_sync_storage", Context.MODE_PRIVATE)
        // Saving is asynchronous, so this polls for up to about 5 s until the preference key
        // exists.
        repeat(500) { if (!stored.contains("alice:sync")) Thread.sleep(10) }

        // Read back once as their own types, with the duplicate gone; the second read is empty, so
        // reading removes them.
        assertEquals(requests, storage.getItems().blockingGet())
        assertEquals(emptyList<SyncRequestNew>(), storage.getItems().blockingGet())
    }

    /**
     * Only sync, update-item and range-fetch answers are forwarded; every other event is ignored.
     */
    private fun recorder(handled: ReplaySubject<RemoteSyncEventHandler>) = object : SyncDelegate {
        override fun onConnectionState(event: OnConnectionState) {}
        override fun onTimestampDelta(event: RemoteSyncEventHandler.OnTimestampDelta) {}
        override fun onMessageCount(event: RemoteSyncEventHandler.OnMessageCount) {}
        override fun onConversationUpdate(event: RemoteSyncEventHandler.OnConversationUpdated) {}
        override fun onUpdateItemComplete(event: RemoteSyncEventHandler.OnUpdateItemComplete) = handled.onNext(event)
        override fun onUpdateItemsComplete(event: RemoteSyncEventHandler.OnUpdateItemsComplete) {}
        override fun onFetchRangeComplete(event: RemoteSyncEventHandler.OnFetchRangeComplete) = handled.onNext(event)
        override fun onFetchConversationComplete(event: RemoteSyncEventHandler.OnFetchConversationComplete) {}
        override fun onNotificationUpdate(event: RemoteSyncEventHandler.OnNotificationUpdate) {}
        override fun onSyncItemsComplete(event: RemoteSyncEventHandler.OnSyncItemsComplete) = handled.onNext(event)
        override fun onSetAccounts(event: RemoteSyncEventHandler.OnSetAccounts) {}
        override fun onError(event: RemoteSyncEventHandler.OnError) {}
        override fun onItemsUpdated(event: RemoteSyncEventHandler.OnItemsUpdated) {}
    }
}

package com.rendator.sdk

import com.rendator.sdk.handler.SipRemoteSyncHandler
import com.rendator.sdk.pb.Remotesync
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.*
import com.rendator.sdk.pb.WebSocketSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class SipRemoteSyncTest {
    private val account = "sip:alice@example.test"
    private val url = "wss://sync.test/${System.nanoTime()}"

    private class Device(val sync: SipRemoteSync, val events: LinkedBlockingQueue<Any>) {
        inline fun <reified T> next(): T {
            while (true) {
                val event = events.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no ${T::class.simpleName}")
                if (event is T) return event
            }
        }
    }

    private fun device(hash: String, password: String = "pw", connect: Boolean = true): Device {
        val events = LinkedBlockingQueue<Any>()
        val handler = object : SipRemoteSyncHandler.SipRemoteSyncAdapter() {
            override fun onConnectionState(sync: SipRemoteSync, event: ConnectionStateEvent) { events += event }
            override fun onError(sync: SipRemoteSync, event: OnErrorEvent) { events += event }
            override fun onSyncItemsComplete(sync: SipRemoteSync, event: SyncItemsCompleteEvent) { events += event }
            override fun onNotificationUpdate(sync: SipRemoteSync, event: NotificationUpdateEvent) { events += event }
            override fun onUpdateItemComplete(sync: SipRemoteSync, event: UpdateItemCompleteEvent) { events += event }
            override fun onFetchRangeComplete(sync: SipRemoteSync, event: FetchRangeCompleteEvent) { events += event }
            override fun onFetchConversationComplete(sync: SipRemoteSync, event: FetchConversationsCompleteEvent) { events += event }
            override fun onConversationUpdated(sync: SipRemoteSync, event: ConversationUpdatedEvent) { events += event }
        }
        val sync = SipRemoteSyncApi.get(null).Create(handler)
        sync.ConfigureSettings(Remotesync.RemoteSyncSettings().apply {
            webSocketSettings = WebSocketSettings().apply { setWebSocketURL(url) }
            accounts = listOf(account)
            this.password = password
            clientDeviceInfo = Remotesync.ClientDeviceInfo().apply { setClientDeviceHash(hash); setClientDeviceName("$hash phone") }
        })
        val device = Device(sync, events)
        if (connect) {
            sync.Connect()
            while (device.next<ConnectionStateEvent>().currentState != 2) Unit
        }
        return device
    }

    private fun call(sync: SipRemoteSync, clientId: String, time: Long, type: Int = 3) = Remotesync.RemoteSyncItem().apply {
        clientID = clientId
        account = this@SipRemoteSyncTest.account
        from = "sip:bob@example.test"
        to = account
        clientTimestamp = time
        itemType = 3
        state = sync.SetCallFeatureUtilizationBitsHelper(8, sync.SetCallHistoryTypeBitsHelper(type, 0))
    }

    private fun im(conversation: String, uniqueId: String, time: Long, read: Boolean) = Remotesync.RemoteSyncItem().apply {
        uniqueID = uniqueId
        clientID = uniqueId
        account = this@SipRemoteSyncTest.account
        conversationID = conversation
        clientTimestamp = time
        itemRead = read
        state = 1
    }

    @Test
    fun syncedItemGetsServerIdOnceAndReachesTheOtherDevice() {
        val a = device("hashA")
        val b = device("hashB")

        val requestId = a.sync.syncItem(call(a.sync, "7", 1000, type = 2))
        val synced = a.next<SyncItemsCompleteEvent>()
        val stored = synced.itemsList.single()
        assertEquals(requestId, synced.requestID)
        assertTrue(stored.serverID > 0 && synced.revision > 0)
        assertFalse(stored.preexists)
        assertEquals("hashA", stored.primaryDeviceHash)
        val pushed = b.next<NotificationUpdateEvent>().itemsList.single()
        assertEquals(stored.serverID, pushed.serverID)
        assertEquals(2, b.sync.GetCallHistoryTypeHelper(pushed.state))
        assertEquals("hashA phone", pushed.callHistory.primaryDeviceName)

        // a re-send from the same device is the same item; the same call stored by another device preexists
        a.sync.syncItem(call(a.sync, "7", 1000, type = 2))
        assertEquals(stored.serverID to false, a.next<SyncItemsCompleteEvent>().itemsList.single().let { it.serverID to it.preexists })
        b.sync.syncItem(call(b.sync, "99", 1000, type = 2))
        val again = b.next<SyncItemsCompleteEvent>().itemsList.single()
        assertEquals(Triple(stored.serverID, true, "99"), Triple(again.serverID, again.preexists, again.clientID))

        a.sync.updateItem(stored.serverID, "7", true, false, stored.itemState, 42)
        assertTrue(a.next<UpdateItemCompleteEvent>().revision > synced.revision)
        val update = b.next<NotificationUpdateEvent>().itemsList.single()
        assertTrue(update.itemRead)
        assertEquals(42, update.callHistory.callDuration)
    }

    @Test
    fun fetchesFilterSortAndPage() {
        val a = device("hashA")
        a.sync.syncItems(listOf(call(a.sync, "1", 100), call(a.sync, "2", 200), call(a.sync, "3", 300),
            im("x", "m1", 50, read = false), im("y", "m2", 400, read = true)))
        val ids = a.next<SyncItemsCompleteEvent>().itemsList.map { it.serverID }
        a.sync.updateItem(ids[1], "2", false, true, 0)

        a.sync.fetchRangeRevision(0, 0, listOf(3), "", account, false, 10, 0, false)
        assertEquals(listOf(ids[2], ids[0]), a.next<FetchRangeCompleteEvent>().itemsList.map { it.serverID })
        a.sync.fetchRangeCreatedTime(150, 0, listOf(3), "", account, true, 1, 1, true)
        val page = a.next<FetchRangeCompleteEvent>()
        assertEquals(listOf(ids[2]) to 1, page.itemsList.map { it.serverID } to page.requestOffset)

        a.sync.fetchConversations(0, 0, 10, 0)
        val threads = a.next<FetchConversationsCompleteEvent>().itemsList
        assertEquals(listOf("y" to 0, "x" to 1), threads.map { it.latestMessage.conversationID to it.unreadMessages })
    }

    @Test
    fun conversationUpdateReachesOtherDevicesWithRequestIdZero() {
        val a = device("hashA")
        val b = device("hashB")
        a.sync.syncItem(im("conv", "m1", 10, read = false))
        a.next<SyncItemsCompleteEvent>()

        val requestId = a.sync.updateConversation(account, "conv", 0, true, false)

        assertEquals(requestId, a.next<ConversationUpdatedEvent>().requestID)
        val pushed = b.next<ConversationUpdatedEvent>()
        assertEquals(Triple(0L, "conv", true), Triple(pushed.requestID, pushed.conversationID, pushed.setItemsRead))
        b.sync.fetchRangeRevision(0, 0, listOf(0), "conv", account, false, 10, 0, true)
        assertTrue(b.next<FetchRangeCompleteEvent>().itemsList.single().itemRead)
    }

    @Test
    fun wrongPasswordFailsAndRequestsAreRefused() {
        RemoteSyncServer.requirePassword(url, "secret")
        val wrong = device("hashA", password = "guess", connect = false)

        wrong.sync.Connect()

        assertEquals(listOf(0 to 1, 1 to 3), List(2) { wrong.next<ConnectionStateEvent>().let { it.previousState to it.currentState } })
        assertTrue(wrong.next<OnErrorEvent>().errorCode.isNotEmpty())
        val refused = wrong.sync.syncItem(call(wrong.sync, "1", 1))
        assertEquals(refused, wrong.next<OnErrorEvent>().requestID)

        val right = device("hashB", password = "secret")
        val foreign = right.sync.syncItem(call(right.sync, "1", 1).apply { account = "sip:eve@example.test" })
        val error = right.next<OnErrorEvent>()
        assertEquals(foreign, error.requestID)
        assertNotEquals("", error.errorCode)
    }
}

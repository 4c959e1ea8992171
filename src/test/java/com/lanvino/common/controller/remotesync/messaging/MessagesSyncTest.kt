package com.lanvino.common.controller.remotesync.messaging

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.ERemoteSyncRegistrationState
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import com.rendator.sdk.RemoteSyncServer
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.handler.SipRemoteSyncHandler
import com.rendator.sdk.pb.Remotesync
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.ConversationUpdatedEvent
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent
import com.rendator.sdk.pb.WebSocketSettings
import com.rendator.sdk.standin.Registrar
import io.reactivex.subjects.ReplaySubject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Message sync as the program runs it: an XMPP account's RemoteSync channel connects the module to the server. */
@RunWith(RobolectricTestRunner::class)
class MessagesSyncTest {

    private val service = Robolectric.buildService(ControllersService::class.java).create()
    private val imData get() = BriaGraph.imData

    @After
    fun tearDown() {
        service.destroy()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    private fun account(user: String, url: String, password: String = "secret"): Account {
        BriaGraph.settings[ESetting.FeatureRemoteSync] = true
        RemoteSyncServer.requirePassword(url, "secret")
        Registrar.XMPP.addUser("chat.test", user, "pw")
        return (BriaGraph.accounts as Accounts).addAccount(EAccountType.Xmpp, mapOf(EAccountSetting.UserName to user,
            EAccountSetting.Domain to "chat.test", EAccountSetting.Password to "pw", EAccountSetting.RemoteSyncEnabled to true,
            EAccountSetting.RemoteSyncServer to url, EAccountSetting.RemoteSyncPassword to password))
    }

    private fun connected(user: String, url: String): Account {
        val account = account(user, url)
        waitUntil("$user synced") { account.getChannelState(ERegistrationChannel.RemoteSync) == ERemoteSyncRegistrationState.Connected &&
                account.state == ERegistrationState.Registered }
        return account
    }

    private fun key(user: String, buddy: String) = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "$user@chat.test", "$buddy@chat.test")

    private fun conversation(user: String, buddy: String) = imData.getConversationByRemoteKeyAndType(key(user, buddy), ChatType.XMPP.typeId)

    /** Another device on the same server, seeing [account]'s items. */
    private inner class OtherDevice(url: String, val account: String) : SipRemoteSyncHandler.SipRemoteSyncAdapter() {
        val synced = ReplaySubject.create<SyncItemsCompleteEvent>()
        val fetched = ReplaySubject.create<FetchRangeCompleteEvent>()
        val conversations = ReplaySubject.create<ConversationUpdatedEvent>()
        val sync: SipRemoteSync = SipRemoteSyncApi.get(null).Create(this)

        init {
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
        override fun onConversationUpdated(sync: SipRemoteSync, event: ConversationUpdatedEvent) = conversations.onNext(event)

        fun messages(): List<Remotesync.RemoteSyncItem> {
            val id = sync.fetchRangeRevision(0, 0, listOf(0), "", account, true, 50, 0, false)
            return fetched.filter { it.requestID == id }.timeout(5, TimeUnit.SECONDS).blockingFirst().itemsList
        }

        fun send(id: String, user: String, buddy: String, text: String) = sync.syncItem(Remotesync.RemoteSyncItem().apply {
            account = this@OtherDevice.account
            clientID = id
            uniqueID = "$id:"
            conversationID = "$account:$buddy@chat.test"
            from = "$buddy@chat.test"
            to = "$user@chat.test"
            content = text
            clientTimestamp = System.currentTimeMillis()
            itemType = 0
            state = 1
        })
    }

    private fun syncString(account: Account) = RemoteSyncUtil.createAccountSyncString(account.data)

    @Test
    fun theChannelConnectsWithThePasswordAndFailsWithAWrongOne() {
        connected("amy", "ws://sync.test/im-channel")
        val wrong = account("eve", "ws://sync.test/im-wrong", "wrong")
        waitUntil("eve's channel failed") { wrong.getChannelState(ERegistrationChannel.RemoteSync) == ERemoteSyncRegistrationState.ConnectionFailed }
    }

    @Test
    fun aMessageSentHereIsStoredOnTheServer() {
        val amy = connected("ann", "ws://sync.test/im-sent")
        val chat = ImConversationData.ImConversationDataBuilder().setAccountId("ann@chat.test").setRemoteKey(key("ann", "bob"))
            .setParticipants(key("ann", "bob")).setType(ChatType.XMPP.typeId).setDisplayName("").setContactId(-1)
            .setModTime(System.currentTimeMillis()).createImConversationData()
        imData.addConversation(chat)
        imData.addMessage(InstantMessageData.InstantMessageDataBuilder().setMessage("hi bob").setStatus(2)
            .setTime(System.currentTimeMillis()).setModTime(System.currentTimeMillis()).setExternalId("s1")
            .setRemoteAddress("bob@chat.test").createInstantMessageData().apply { conversationId = chat.id })

        waitUntil("the server's id") { (imData.getMessageByExternalId("s1")!!.serverId ?: 0L) > 0L }
        val stored = OtherDevice("ws://sync.test/im-sent", syncString(amy)).messages().single()
        assertEquals("hi bob", stored.content)
        assertEquals("bob@chat.test", stored.to)
        assertEquals(imData.getMessageByExternalId("s1")!!.serverId, stored.serverID)
    }

    @Test
    fun aMessageFromAnotherDeviceAppearsInTheConversationList() {
        val account = connected("cat", "ws://sync.test/im-received")
        OtherDevice("ws://sync.test/im-received", syncString(account)).send("r1", "cat", "dan", "hello cat")
        waitUntil("dan's conversation") { conversation("cat", "dan") != null }
        assertTrue(imData.allImConversationsByModTime.any { it!!.remoteKey == key("cat", "dan") })
        val last = imData.getLastMessageForConversation(conversation("cat", "dan")!!.id!!)!!
        assertEquals("hello cat", last.message)
        assertTrue(last.isIncoming)
    }

    @Test
    fun readAndDeletedConversationsTravelBothWays() {
        val account = connected("eli", "ws://sync.test/im-changes")
        val other = OtherDevice("ws://sync.test/im-changes", syncString(account))
        other.send("a1", "eli", "fay", "one")
        other.send("b1", "eli", "gus", "two")
        waitUntil("both conversations") { conversation("eli", "fay") != null && conversation("eli", "gus") != null }
        val fay = conversation("eli", "fay")!!
        val gus = conversation("eli", "gus")!!
        assertEquals(1, imData.getUnreadMessagesForConversation(fay.id!!).size)

        // here -> server: fay's read, then deleted
        imData.markMessagesRead(fay)
        other.conversations.filter { it.conversationID.endsWith("fay@chat.test") && it.setItemsRead }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertTrue(other.messages().single { it.content == "one" }.itemRead)
        imData.removeMessages(conversation("eli", "fay")!!, true)
        other.conversations.filter { it.conversationID.endsWith("fay@chat.test") && it.setItemsDeleted }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertTrue(other.messages().single { it.content == "one" }.itemDeleted)

        // server -> here: gus's read elsewhere, then deleted elsewhere
        val gusId = "${other.account}:gus@chat.test"
        other.sync.updateConversation(other.account, gusId, 0, true, false)
        waitUntil("read here") { imData.getUnreadMessagesForConversation(gus.id!!).isEmpty() }
        other.sync.updateConversation(other.account, gusId, 0, true, true)
        waitUntil("deleted here") { imData.getLastMessageForConversation(gus.id!!) == null }
    }
}

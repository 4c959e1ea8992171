/*
 * Tests message sync through an XMPP account's RemoteSync registration channel, using
 * ImProgramTest's helpers to add accounts, sign in other users, open conversation screens and
 * await conditions. account() turns on the remote-sync feature, makes the fake server require a
 * password, and adds the account with sync enabled. connected() then waits for both the channel
 * and the chat room service. Messages travel both ways. An OtherSyncDevice using the account's
 * sync string writes items that the database and screens must show, and messages sent, changed,
 * marked read or deleted locally must show up in the server's items or conversation updates. Each
 * test uses its own URL and users.
 */
package com.lanvino.common.controller.remotesync.messaging

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.ERemoteSyncRegistrationState
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImProgramTest
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.remotesync.OtherSyncDevice
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.R
import com.rendator.sdk.XmppApiChat
import com.rendator.sdk.XmppChat
import com.rendator.sdk.handler.XmppChatHandler
import com.rendator.sdk.pb.Xmppchat.XmppChatEvents.*
import com.rendator.sdk.RemoteSyncServer
import com.rendator.sdk.pb.Remotesync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Message sync as the program runs it: an XMPP account's RemoteSync channel connects the module to the server. */
@RunWith(RobolectricTestRunner::class)
class MessagesSyncTest : ImProgramTest() {

    /**
     * This is a getter, so it reads the current BriaGraph on each access.
     */
    private val imData get() = BriaGraph.imData

    private fun account(user: String, url: String, password: String = "secret"): Account {
        // The feature flag is set before the account is added.
        BriaGraph.settings[ESetting.FeatureRemoteSync] = true
        // Only "secret" is accepted, so the default password connects and any other ends in
        // ConnectionFailed.
        RemoteSyncServer.requirePassword(url, "secret")
        return addAccount(user, "chat.test", mapOf(EAccountSetting.RemoteSyncEnabled to true,
            EAccountSetting.RemoteSyncServer to url, EAccountSetting.RemoteSyncPassword to password))
    }

    private fun connected(user: String, url: String): Account {
        val account = account(user, url)
        // The channel can be Connected before the chat room service is available for the bare
        // address, and the tests after this need both.
        await { account.getChannelState(ERegistrationChannel.RemoteSync) == ERemoteSyncRegistrationState.Connected &&
                BriaGraph.chatApi.chatRoomApi.isServiceAvailable("$user@chat.test") }
        return account
    }

    /** The lines of the conversation screen. */
    private fun ListView.lines() = (0 until adapter.count).map { adapter.getItem(it) }

    /**
     * The buddy key is built the same way the conversation lookup below expects it.
     */
    private fun key(user: String, buddy: String) = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "$user@chat.test", "$buddy@chat.test")

    /**
     * This returns null until the conversation exists, which is why tests await it.
     */
    private fun conversation(user: String, buddy: String) = imData.getConversationByRemoteKeyAndType(key(user, buddy), ChatType.XMPP.typeId)

    /** The server's messages of the other device's account. */
    private fun OtherSyncDevice.messages() = items(0, 50)

    /** The other device sends [text] from [buddy] to [user]. */
    private fun OtherSyncDevice.send(id: String, user: String, buddy: String, text: String) = sync.syncItem(Remotesync.RemoteSyncItem().apply {
        account = this@send.account
        clientID = id
        // The unique id is the client id followed by a colon.
        uniqueID = "$id:"
        // The conversation id is the account's sync string, a colon, then the buddy's address; the
        // read/delete test builds gusId the same way.
        conversationID = "$account:$buddy@chat.test"
        // The item runs from the buddy to the user, so it arrives here as an incoming message.
        from = "$buddy@chat.test"
        to = "$user@chat.test"
        content = text
        clientTimestamp = System.currentTimeMillis()
        // This item type matches the one messages() reads back from the server.
        itemType = 0
        state = 1
    })

    /**
     * This is the account string the server files this account's items under.
     */
    private fun syncString(account: Account) = RemoteSyncUtil.createAccountSyncString(account.data)

    @Test
    fun theChannelConnectsWithThePasswordAndFailsWithAWrongOne() {
        connected("amy", "ws://sync.test/im-channel")
        // A wrong password must reach ConnectionFailed, not just fail to connect.
        val wrong = account("eve", "ws://sync.test/im-wrong", "wrong")
        await { wrong.getChannelState(ERegistrationChannel.RemoteSync) == ERemoteSyncRegistrationState.ConnectionFailed }
    }

    @Test
    fun aMessageSentInTheConversationScreenReachesTheOtherAndIsStoredOnTheServer() {
        val ann = connected("ann", "ws://sync.test/im-sent")
        val received = LinkedBlockingQueue<String>()
        // Signs in the buddy on the XMPP side and records the plain text of each message it
        // receives; the other callbacks do nothing.
        XmppApiChat.get(signIn("bob", "chat.test").sdkXmppAccount!!).setHandler(object : XmppChatHandler {
            override fun onNewChat(chat: XmppChat, evt: NewChatEvent) {}
            override fun onNewMessage(chat: XmppChat, evt: NewMessageEvent) { received.add(evt.plain) }
            override fun onNewFile(chat: XmppChat, evt: NewFileEvent) {}
            override fun onSendMessageSuccess(chat: XmppChat, evt: SendMessageSuccessEvent) {}
            override fun onSendMessageFailure(chat: XmppChat, evt: SendMessageFailureEvent) {}
            override fun onIsComposingMessage(chat: XmppChat, evt: IsComposingMessageEvent) {}
        })
        // The message is typed and sent through the real conversation screen.
        val activity = openConversation("bob@chat.test")
        activity.findViewById<EditText>(R.id.conv_input).setText("hi bob")
        activity.findViewById<View>(R.id.conv_send).performClick()

        // poll waits up to 10 seconds and returns null on timeout, which fails the comparison.
        assertEquals("hi bob", received.poll(10, TimeUnit.SECONDS))
        // A positive serverId on the last message shows the server has stored it.
        val sent = await { imData.getLastMessageForConversation(conversation("ann", "bob")!!.id!!)?.takeIf { it.serverId!! > 0L } }
        // single() also checks that the server holds no other message for this account.
        val stored = OtherSyncDevice("ws://sync.test/im-sent", syncString(ann)).messages().single()
        assertEquals("hi bob", stored.content)
        assertEquals("bob@chat.test", stored.to)
        // The local row and the server item are linked by the server id.
        assertEquals(sent.serverId, stored.serverID)
    }

    @Test
    fun aMessageFromAnotherDeviceAppearsInTheConversationListAndScreen() {
        val account = connected("cat", "ws://sync.test/im-received")
        val other = OtherSyncDevice("ws://sync.test/im-received", syncString(account))
        other.send("r1", "cat", "dan", "hello cat")
        await { imData.allImConversationsByModTime.any { it!!.remoteKey == key("cat", "dan") } }
        val list = openConversation("dan@chat.test").findViewById<ListView>(R.id.conv_messages)
        // Each adapter line reads as the sender's address, a colon and the text.
        assertEquals(listOf("dan@chat.test: hello cat"), list.lines())
        // Once the screen has shown the message, the server's copy must become read.
        await { other.messages().single().itemRead }

        other.send("r2", "cat", "dan", "still there?")
        // The second message must reach the screen already open, without reopening it.
        await { list.lines() == listOf("dan@chat.test: hello cat", "dan@chat.test: still there?") }
    }

    @Test
    fun aSyncedMessageChangedHereIsUpdatedOnTheServer() {
        val account = connected("gil", "ws://sync.test/im-update")
        val other = OtherSyncDevice("ws://sync.test/im-update", syncString(account))
        other.send("u1", "gil", "hal", "read me")
        val im = await { imData.getMessageByExternalId("u1") }
        // syncMe is set together with isRead to mark the row to be sent.
        imData.updateMessage(im.apply { isRead = true; syncMe = true })
        await { other.messages().single().itemRead }
    }

    @Test
    fun aBatchWithMessagesOfMissingChatsSkipsThem() {
        val account = connected("ivy", "ws://sync.test/im-batch")
        val other = OtherSyncDevice("ws://sync.test/im-batch", syncString(account))
        other.send("c1", "ivy", "jay", "hi ivy")
        val chat = await { conversation("ivy", "jay") }.id!!
        // Builds a message whose text and external id are both the given id, so it can be found by
        // content on the server.
        fun sent(id: String, chatId: Long) = Message(chatId = chatId, chatType = ChatType.XMPP, status = 2,
                creationTime = System.currentTimeMillis(), text = id, externalId = id, remoteAddress = "jay@chat.test")

        // Long.MAX_VALUE names no conversation. The batch mixes that message with one for a real
        // chat, and the real one must still be sent.
        BriaGraph.remoteSyncMessages.syncNewMessagesNew(listOf(sent("lost", Long.MAX_VALUE), sent("kept", chat)))
        await { other.messages().any { it.content == "kept" } }
        // This is checked only after "kept" arrived, since both travelled in the same batch.
        assertTrue(other.messages().none { it.content == "lost" })
    }

    @Test
    fun readAndDeletedConversationsTravelBothWays() {
        val account = connected("eli", "ws://sync.test/im-changes")
        val other = OtherSyncDevice("ws://sync.test/im-changes", syncString(account))
        other.send("a1", "eli", "fay", "one")
        other.send("b1", "eli", "gus", "two")
        await { conversation("eli", "fay") != null && conversation("eli", "gus") != null }
        val fay = conversation("eli", "fay")!!
        val gus = conversation("eli", "gus")!!
        // Exactly one unread message is expected in that conversation before any change.
        assertEquals(1, imData.getUnreadMessagesForConversation(fay.id!!).size)

        // here -> server: fay's read, then deleted
        imData.markMessagesRead(fay)
        // Marking read here shows up as a conversation-level update with setItemsRead; endsWith
        // matches the account:buddy id.
        other.conversations.filter { it.conversationID.endsWith("fay@chat.test") && it.setItemsRead }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        assertTrue(other.messages().single { it.content == "one" }.itemRead)
        imData.removeMessages(conversation("eli", "fay")!!, true)
        other.conversations.filter { it.conversationID.endsWith("fay@chat.test") && it.setItemsDeleted }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        // The server keeps the message and flags it deleted.
        assertTrue(other.messages().single { it.content == "one" }.itemDeleted)

        // server -> here: gus's read elsewhere, then deleted elsewhere
        val gusId = "${other.account}:gus@chat.test"
        // The last two flags go from read to read and deleted, matching the two waits below.
        other.sync.updateConversation(other.account, gusId, 0, true, false)
        await { imData.getUnreadMessagesForConversation(gus.id!!).isEmpty() }
        other.sync.updateConversation(other.account, gusId, 0, true, true)
        // After the remote delete the conversation has no messages left, so its last message is
        // null.
        await { imData.getLastMessageForConversation(gus.id!!) == null }
    }
}

/*
 * Runs call-history sync end to end under Robolectric. A real ControllersService builds the module
 * graph, and each test adds a SIP account, turns sync on through a settings transaction, and waits
 * until the connection registered for that URL reports Connected. Calls then flow both ways. Rows
 * put through the call-log API must gain a server id and a revision on the server. Items written
 * by an OtherSyncDevice on the same URL and account string must appear in the log, and read and
 * deleted flags must travel in both directions. Every test uses its own URL because stateAt looks
 * connections up by URL, and tearDown destroys the service after each test.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.OtherSyncDevice
import com.lanvino.common.controller.remotesync.RemoteSyncKey
import com.lanvino.common.controller.remotesync.connection.RemoteSyncConnectionManager
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import com.rendator.sdk.RemoteSyncServer
import com.rendator.sdk.pb.Remotesync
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

/** Call-history sync as the program runs it: the service builds the module, the settings turn it on. */
@RunWith(RobolectricTestRunner::class)
class CallHistorySyncTest {

    /**
     * JUnit builds a new test instance per test method, so every test gets its own created
     * service, which tearDown destroys.
     */
    private val service = Robolectric.buildService(ControllersService::class.java).create()
    /**
     * These are getters rather than stored values, so each access reads whatever BriaGraph holds
     * for the current service.
     */
    private val api get() = BriaGraph.callLogApi
    private val module get() = BriaGraph.remoteSyncCallLog

    @After
    fun tearDown() {
        service.destroy()
    }

    /**
     * Makes up to 300 attempts 20 ms apart, so the wait is at least about 6 seconds. It idles the
     * main looper before each check so work posted there can run.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        // This is reached only after all 300 checks returned false.
        fail("timed out waiting for $what")
    }

    /** A SIP account [user] and the sync settings pointing at [url]; returns the account's sync string. */
    private fun syncOn(user: String, url: String, password: String): String {
        sipAccount(user)
        // The server accepts only "secret" for this URL, so the password argument decides between
        // Connected and Failed.
        RemoteSyncServer.requirePassword(url, "secret")
        // All three settings are committed in one transaction, so observers are notified once with
        // URL, password and the enable flag together.
        BriaGraph.settings.startTransaction().apply {
            this[ESetting.CallHistoryStrettoSyncPassword] = password
            this[ESetting.CallHistoryStrettoSyncUrl] = url
            this[ESetting.UseCallHistoryStrettoSync] = true
        }.commitUpdates()
        // The returned string is the account form that OtherSyncDevice uses on the server, built
        // from the user and the domain given in sipAccount.
        return "sip:$user@calls.test"
    }

    private fun sipAccount(user: String) = (BriaGraph.accounts as Accounts).addAccount(EAccountType.Sip, mapOf(EAccountSetting.UserName to user,
        EAccountSetting.Domain to "calls.test", EAccountSetting.Password to "pw", EAccountSetting.AccountName to user))

    /**
     * This is null when no connection is registered under the URL, and the URL-switch test reads
     * null as the old connection being released.
     */
    private fun stateAt(url: String) =
        RemoteSyncConnectionManager.getRemoteSyncByKey(RemoteSyncKey(EAccountType.Sip, url))?.remoteSyncData?.state

    private fun connected(user: String, url: String): String {
        val account = syncOn(user, url, "secret")
        waitUntil("connected") { stateAt(url) == ERemoteSyncState.Connected }
        return account
    }

    /**
     * Every field is fixed. The server copy is checked for the 42-second duration. serverId 0
     * marks the row as not yet stored on the server, and tests wait for it to turn positive.
     */
    private fun call(user: String, number: String) = CallLogEntity(date = 1_700_000_000_000, durationSeconds = 42,
        callType = CallType.OUTGOING, number = number, remoteName = number, accountUsername = user,
        accountDomain = "calls.test", accountNetwork = -1, remoteDomain = "calls.test", remoteDevice = "",
        isConference = false, unread = true, forwardedTo = "", provisioningUser = "", uniqueId = "",
        serverId = 0, syncRevision = 0, deviceName = "")

    /**
     * Takes the first emission of the whole log and filters it by number, so an empty result means
     * the call is not in the log.
     */
    private fun logged(number: String) = api.getAll().blockingFirst().filter { it.number == number }

    /** The server's calls of the other device's account. */
    private fun OtherSyncDevice.calls() = items(3, 200)

    /** The other device stores a missed call from [number], from Carl; returns its server id. */
    private fun OtherSyncDevice.missedCall(number: String): Long {
        // Writes the item as the other device; the app should receive it as a server push.
        sync.syncItem(Remotesync.RemoteSyncItem().apply {
            this.account = this@missedCall.account
            clientID = number
            uniqueID = ""
            from = "sip:$number@calls.test"
            // The call is addressed to the account itself, so for that account it is incoming.
            to = this@missedCall.account
            clientTimestamp = 1_700_000_100_000
            itemType = 3
            // The tests below expect the state built here to arrive as CallType.MISSED.
            state = sync.SetCallHistoryTypeBitsHelper(3, 0)
            callHistory = Remotesync.RemoteSyncCallHistory().apply { remoteName = "Carl"; callDuration = 0 }
        })
        // The server id is known only once the server echoes the item, so this waits up to 5
        // seconds for the push carrying this clientID; single() expects one item per push.
        return synced.filter { it.itemsList.single().clientID == number }.timeout(5, TimeUnit.SECONDS).blockingFirst().itemsList.single().serverID
    }

    @Test
    fun aCallRecordedHereIsStoredOnTheServerWithItsIdAndRevision() {
        val account = connected("anna", "ws://sync.test/record")
        val id = api.put(call("anna", "5550001"), true).blockingGet()
        // The row's serverId becomes positive only after the server has accepted the call.
        waitUntil("the server's id") { api.get(id).blockingGet()!!.serverId > 0 }
        val local = api.get(id).blockingGet()!!
        assertTrue(local.syncRevision > 0)

        val stored = OtherSyncDevice("ws://sync.test/record", account).calls().single { it.serverID == local.serverId }
        // The server keeps the local row id as clientID, which links the server item to the local
        // row.
        assertEquals(id.toString(), stored.clientID)
        // For an outgoing call the dialled number is stored as the item's recipient.
        assertEquals("5550001", stored.to)
        assertEquals(42, stored.callHistory.callDuration)
    }

    @Test
    fun aCallAddedByAnotherDeviceShowsUpInTheCallLog() {
        val account = connected("ben", "ws://sync.test/other")
        val serverId = OtherSyncDevice("ws://sync.test/other", account).missedCall("5550002")
        waitUntil("the call in the log") { logged("5550002").isNotEmpty() }
        val shown = logged("5550002").single()
        // The log row keeps the server id, which is how later server updates find it.
        assertEquals(serverId, shown.serverId)
        assertEquals(CallType.MISSED, shown.callType)
        assertEquals("Carl", shown.remoteName)
        assertEquals("ben", shown.accountUsername)
    }

    @Test
    fun readAndDeletedTravelBothWays() {
        val account = connected("cleo", "ws://sync.test/changes")
        val other = OtherSyncDevice("ws://sync.test/changes", account)
        val mine = api.put(call("cleo", "5550003"), true).blockingGet()
        val theirs = api.put(call("cleo", "5550004"), true).blockingGet()
        // Both calls need server ids before any flag change can be matched on the server.
        waitUntil("both synced") { api.get(mine).blockingGet()!!.serverId > 0 && api.get(theirs).blockingGet()!!.serverId > 0 }
        val mineId = api.get(mine).blockingGet()!!.serverId
        val theirsId = api.get(theirs).blockingGet()!!.serverId

        // server -> here: read elsewhere, then deleted elsewhere
        val state = other.calls().single { it.serverID == theirsId }.state
        other.sync.updateItem(theirsId, "", true, false, state)
        waitUntil("read here") { !logged("5550004").single().unread }
        // Only the updated call changes, and the other call stays unread.
        assertTrue(logged("5550003").single().unread)
        other.sync.updateItem(theirsId, "", true, true, state)
        waitUntil("deleted here") { logged("5550004").isEmpty() }

        // here -> server: read, then deleted
        api.markAllRead().blockingGet()
        other.pushed.filter { it.serverID == mineId && it.itemRead }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        api.delete(api.get(mine).blockingGet()!!, true).blockingGet()
        other.pushed.filter { it.serverID == mineId && it.itemDeleted }.timeout(5, TimeUnit.SECONDS).blockingFirst()
        // The server keeps the item and flags it deleted, so calls() still finds it.
        assertTrue(other.calls().single { it.serverID == mineId }.itemDeleted)
    }

    @Test
    fun aRemovedAccountsCallsNoLongerArrive() {
        // Both accounts share one sync URL; the second is added after sync is already on, with no
        // settings change.
        val kept = OtherSyncDevice("ws://sync.test/accounts", connected("finn", "ws://sync.test/accounts"))
        val removed = sipAccount("gwen")
        val gone = OtherSyncDevice("ws://sync.test/accounts", "sip:gwen@calls.test")
        gone.missedCall("5550005")
        // The later account's calls arrive without any reconnect.
        waitUntil("the added account's call") { logged("5550005").isNotEmpty() }

        (BriaGraph.accounts as Accounts).removeAccount(removed)
        gone.missedCall("5550006")
        kept.missedCall("5550007")
        // The removed account's call was sent before the kept account's call, so by the time the
        // kept one is logged the other has had the same chance to arrive.
        waitUntil("the kept account's call") { logged("5550007").isNotEmpty() }
        assertEquals(emptyList<CallLogEntity>(), logged("5550006"))
    }

    @Test
    fun anotherSyncUrlReplacesTheConnection() {
        connected("hugo", "ws://sync.test/first")
        // A single URL change, outside a transaction, has to move the connection on its own.
        BriaGraph.settings[ESetting.CallHistoryStrettoSyncUrl] = "ws://sync.test/second"
        waitUntil("connected to the other") { stateAt("ws://sync.test/second") == ERemoteSyncState.Connected }
        // Null means the old URL's connection is no longer registered.
        waitUntil("the first let go") { stateAt("ws://sync.test/first") == null }
    }

    @Test
    fun aWrongPasswordEndsInTheFailedState() {
        // The subscription starts before sync is turned on, so every state the module emits is
        // recorded.
        val states = module.state.test()
        syncOn("dora", "ws://sync.test/password", "wrong")
        waitUntil("failed") { stateAt("ws://sync.test/password") == ERemoteSyncState.Failed }
        waitUntil("the module failed") { states.values().last() == ERemoteSyncState.Failed }
    }
}

/*
 * Robolectric tests of the call log DAO on an in-memory Room database. They cover owner-scoped
 * queries, replacing a row by id, trimming the table, storing each CallType by name, lookups by
 * type and server id, and the unread missed-call count stream. The call helper builds each test
 * row from a few arguments.
 */
package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Room

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.util.concurrent.TimeUnit

/**
 * uniqueId is built from the date, so date 20 gives "u20". Two calls with the same date share a
 * uniqueId.
 */
internal fun call(number: String, date: Long, type: CallType = CallType.INCOMING, owner: String = "",
                  unread: Boolean = false, serverId: Long = 0, domain: String = "host", accountDomain: String = "host") =
    CallLogEntity(date = date, durationSeconds = 0, callType = type, number = number, remoteName = "",
        accountUsername = "me", accountDomain = accountDomain, accountNetwork = 1, remoteDomain = domain,
        remoteDevice = "", isConference = false, unread = unread, forwardedTo = "", provisioningUser = owner,
        uniqueId = "u$date", serverId = serverId, syncRevision = 0, deviceName = "")

@RunWith(RobolectricTestRunner::class)
class CallLogDaoTest {

    // Main-thread queries are allowed so the tests can read results with blockingGet and
    // blockingFirst.
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CallLogDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.callLogDao()

    @After
    fun tearDown() = db.close()

    private fun numbers(owner: String) = dao.getAll(owner).blockingFirst().map { it.number }

    @Test
    fun queriesSeeOnlyTheOwnersRowsOldestFirstAndTheTableKeepsTheNewest() {
        val id = dao.put(call("b", 20))
        dao.putAll(listOf(call("a", 10), call("c", 30), call("x", 25, owner = "other")))
        // Rows come back ordered by date: a at 10, b at 20, c at 30. The row at 25 is left out
        // because it belongs to the owner "other".
        assertEquals(listOf("a", "b", "c"), numbers(""))
        assertEquals(3, dao.getCount("").blockingGet())
        assertEquals("b", dao.get(id, "").blockingGet().number)
        // Asking with another owner gives an empty Maybe, which blockingGet turns into null.
        assertEquals(null, dao.get(id, "other").blockingGet())

        // put replaces a row with the same id
        dao.put(call("b2", 20).apply { this.id = id })
        assertEquals(listOf("a", "b2", "c"), numbers(""))

        // deleteRest trims the whole table, whatever the owner, to the newest rows
        dao.deleteRest(2)
        // The table holds dates 10, 20, 25 and 30 across both owners, so keeping 2 leaves 30 (c)
        // and 25 (x).
        assertEquals(listOf("c"), numbers(""))
        assertEquals(listOf("x"), numbers("other"))
    }

    @Test
    fun everyCallTypeIsStoredByNameAndReadBack() {
        val converter = CallTypeConverter()
        CallType.values().forEachIndexed { i, type ->
            assertEquals(type, converter.toCallType(converter.toName(type)))
            // The date is the enum index, so reading rows back by date gives enum order.
            dao.put(call("n$i", i.toLong(), type))
        }
        assertEquals(CallType.values().toList(), dao.getAll("").blockingFirst().map { it.callType })
        // n2 is the third type's row, so MISSED is the third CallType.
        assertEquals("n2", dao.getLast(CallType.MISSED, "").blockingGet().number)
    }

    @Test
    fun lookupsByTypeAndServerId() {
        dao.putAll(listOf(call("old", 1, CallType.MISSED), call("new", 2, CallType.MISSED),
            call("out", 3, CallType.OUTGOING, serverId = 7), call("theirs", 4, CallType.MISSED, owner = "other")))
        // The owner's newest MISSED row is "new" at date 2; "theirs" at date 4 belongs to "other".
        assertEquals("new", dao.getLast(CallType.MISSED, "").blockingGet().number)
        assertEquals(null, dao.getLast(CallType.BLOCKED, "").blockingGet())
        assertEquals(listOf("out"), dao.getByServerId(7, "").blockingGet().map { it.number })
        // an unknown server id gives an empty list, not an empty Maybe
        assertEquals(emptyList<CallLogEntity>(), dao.getByServerId(8, "").blockingGet())
    }

    @Test
    fun unreadMissedCallsFollowWritesUntilMarkedRead() {
        dao.putAll(listOf(call("m", 1, CallType.MISSED, unread = true), call("i", 2, unread = true),
            call("read", 3, CallType.MISSED), call("theirs", 4, CallType.MISSED, owner = "other", unread = true)))
        // distinctUntilChanged lets through only real changes of the count, so the values are 1,
        // then 2, then 0.
        val count = dao.getCountOfUnreadMissedCalls("").distinctUntilChanged().test()
        count.awaitCount(1)
        assertEquals(listOf("m"), dao.getUnreadMissedCalls("").blockingFirst().map { it.number })

        dao.put(call("m2", 5, CallType.MISSED, unread = true))
        count.awaitCount(2)
        dao.markAllRead("")
        // Waits up to five seconds for the third value, the count after everything is marked read.
        count.awaitCount(3, {}, TimeUnit.SECONDS.toMillis(5))
        count.assertValues(1, 2, 0)
        // markAllRead clears unread on every row of the owner, including the incoming call i.
        assertEquals(listOf(false, false, false, false), dao.getAll("").blockingFirst().map { it.unread })
        // Rows of another owner keep their unread flag.
        assertEquals(1, dao.getCountOfUnreadMissedCalls("other").blockingFirst())
    }
}

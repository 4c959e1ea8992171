/*
 * Serves the CallLogDao contract from the BroadWorks server instead of a table. Each read calls
 * [fetch], which downloads the log and maps it to entities for the given owner, sorted oldest
 * first. Writes store nothing and only signal [changes]. [getAll] turns each signal into one fetch
 * shared by all subscribers, and the unread list and count derive from that stream. [readUntil] is
 * the only local state.
 */
package com.lanvino.common.controller.calllog.db

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.processors.BehaviorProcessor

/**
 * The BroadWorks enterprise call log, read from the Xsi server through [bwServiceMgtController] at each read
 * and after each write. The server keeps the log: writes store nothing here. Missed calls up to the last
 * [markAllRead] are read, as this object alone knows. A server that can't be read gives an empty log.
 */
class BwCallLogDao(
    private val settings: Settings,
    private val broadWorksModule: BroadworksModule,
    private val bwServiceMgtController: BWServiceMgtController
) : CallLogDao {

    /**
     * Starts with a value, so the first subscriber to [getAll] gets a fetch at once; each later
     * signal triggers another.
     */
    private val changes = BehaviorProcessor.createDefault(Unit)
    /**
     * Time of the last markAllRead, in System.currentTimeMillis terms. It is 0 until then, so
     * every missed call starts unread.
     */
    @Volatile
    private var readUntil = 0L
    private val logs = HashMap<String, Flowable<List<CallLogEntity>>>()

    private fun fetch(owner: String): Single<List<CallLogEntity>> = bwServiceMgtController.getCallLogs(broadWorksModule)
        .map { logs ->
            val account = broadWorksModule.broadWorksAccount
            logs.map {
                // A non-numeric id uses its string hash as the id. A missed call is unread when
                // its time is after [readUntil]: with readUntil at 1000, a missed call at 900 is
                // read and one at 1100 is unread.
                CallLogEntity(it.id.toLongOrNull() ?: it.id.hashCode().toLong(), it.time, 0, it.callType, it.number, it.name,
                    account.getStr(EAccountSetting.UserName), account.getStr(EAccountSetting.Domain), account.id, "", "", false,
                    it.callType == CallType.MISSED && it.time > readUntil, "", owner, it.id, 0, 0, "")
            }.sortedBy { it.date }
        }
        .onErrorReturn {
            // Errors become an empty list, so the getAll stream does not end on a failed read.
            Log.e(TAG, "The BroadWorks call log can't be read", it)
            emptyList()
        }

    private fun changed(): Int {
        changes.onNext(Unit)
        return 0
    }

    override fun put(entity: CallLogEntity): Long = changed().toLong()
    override fun putAll(entities: List<CallLogEntity>): List<Long> = entities.map { changed().toLong() }
    override fun deleteRest(max: Int): Int = 0
    override fun update(entities: List<CallLogEntity>): Int = 0
    override fun update(entity: CallLogEntity): Int = 0
    override fun delete(entities: List<CallLogEntity>): Int = 0

    override fun markAllRead(owner: String): Int {
        readUntil = System.currentTimeMillis()
        return changed()
    }

    override fun get(id: Long, owner: String): Maybe<CallLogEntity> =
        fetch(owner).flatMapMaybe { all -> Maybe.fromCallable { all.firstOrNull { it.id == id } } }

    /**
     * The list is oldest first, so the last match is the newest entry of that type.
     */
    override fun getLast(callType: CallType, owner: String): Maybe<CallLogEntity> =
        fetch(owner).flatMapMaybe { all -> Maybe.fromCallable { all.lastOrNull { it.callType == callType } } }

    /** One fetch per change serves every subscriber of an owner's log (the list and the unread count). */
    override fun getAll(owner: String): Flowable<List<CallLogEntity>> = synchronized(logs) {
        // switchMapSingle drops a fetch that is still running when another change arrives.
        // replay(1) hands late subscribers the last list, and refCount keeps the fetch chain alive
        // only while someone is subscribed.
        logs.getOrPut(owner) { changes.switchMapSingle { fetch(owner) }.replay(1).refCount() }
    }

    override fun getByServerId(serverId: Long, owner: String): Maybe<List<CallLogEntity>> =
        fetch(owner).map { all -> all.filter { it.serverId == serverId } }.toMaybe()

    override fun getCountOfUnreadMissedCalls(owner: String): Flowable<Int> = getUnreadMissedCalls(owner).map { it.size }

    override fun getUnreadMissedCalls(owner: String): Flowable<List<CallLogEntity>> =
        getAll(owner).map { all -> all.filter { it.callType == CallType.MISSED && it.unread } }

    override fun getCount(owner: String): Single<Int> = fetch(owner).map { it.size }

    private companion object {
        const val TAG = "BwCallLogDao"
    }
}

package com.lanvino.common.controller.calllog.db

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.settings.core.Settings

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * The BroadWorks enterprise call log, kept by the BroadWorks server. That server can't be reached from this
 * build, so every read fails and every write throws: nothing stands in for the server's log.
 */
class BwCallLogDao(
    private val settings: Settings,
    private val broadWorksModule: BroadworksModule,
    private val bwServiceMgtController: BWServiceMgtController
) : CallLogDao {

    private fun unreachable() = IllegalStateException("The BroadWorks enterprise call log needs the BroadWorks server")

    override fun put(entity: CallLogEntity): Long = throw unreachable()
    override fun putAll(entities: List<CallLogEntity>): List<Long> = throw unreachable()
    override fun deleteRest(max: Int): Int = throw unreachable()
    override fun update(entities: List<CallLogEntity>): Int = throw unreachable()
    override fun update(entity: CallLogEntity): Int = throw unreachable()
    override fun delete(entities: List<CallLogEntity>): Int = throw unreachable()
    override fun markAllRead(owner: String): Int = throw unreachable()
    override fun get(id: Long, owner: String): Maybe<CallLogEntity> = Maybe.error(unreachable())
    override fun getLast(callType: CallType, owner: String): Maybe<CallLogEntity> = Maybe.error(unreachable())
    override fun getAll(owner: String): Flowable<List<CallLogEntity>> = Flowable.error(unreachable())
    override fun getByServerId(serverId: Long, owner: String): Maybe<List<CallLogEntity>> = Maybe.error(unreachable())
    override fun getCountOfUnreadMissedCalls(owner: String): Flowable<Int> = Flowable.error(unreachable())
    override fun getUnreadMissedCalls(owner: String): Flowable<List<CallLogEntity>> = Flowable.error(unreachable())
    override fun getCount(owner: String): Single<Int> = Single.error(unreachable())
}

/*
 * Wraps the PTT call log DAO for the user named by the ProvisioningUsername setting. Writes run on
 * the io scheduler, and reads return the DAO's stream for that user.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogDao
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/** The push-to-talk call log of the current provisioning user. */
class PttCallLog(private val dao: PttCallLogDao, private val settings: Settings) {

    /**
     * Read from the settings at each call, so a change of provisioning user applies to the next
     * query. A stream that was already returned stays on the old user.
     */
    private val owner: String
        get() = settings.getStr(ESetting.ProvisioningUsername)

    /**
     * Emits the row id that the DAO returns for the insert.
     */
    fun add(entity: PttCallLogEntity): Single<Long> = Single.fromCallable { dao.put(entity) }.subscribeOn(Schedulers.io())

    fun getAll(): Flowable<List<PttCallLogEntity>> = dao.getAll(owner)

    fun markAllAsSeen(): Completable = Completable.fromAction { dao.markAllAsSeen(owner) }.subscribeOn(Schedulers.io())
}

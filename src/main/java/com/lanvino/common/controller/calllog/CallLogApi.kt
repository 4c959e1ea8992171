/*
 * Declares the reactive call-log store. Writes return Single results, lookups that may find
 * nothing return Maybe, and live queries return Flowable streams. Added rows are published as ids,
 * while updated and deleted rows are published as whole entities.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The call log of the current owner. Writes with `syncMe` publish the added, updated or deleted
 * rows for the call-history sync.
 */
interface CallLogApi {

    val observableOnCallLogAdded: Observable<List<Long>>
    val observableOnCallLogUpdated: Observable<List<CallLogEntity>>
    val observableOnCallLogsDeleted: Observable<List<CallLogEntity>>

    fun put(entity: CallLogEntity, syncMe: Boolean): Single<Long>
    fun putAll(entities: List<CallLogEntity>, syncMe: Boolean): Single<List<Long>>
    fun update(entities: List<CallLogEntity>, syncMe: Boolean): Single<Int>
    fun update(entity: CallLogEntity, syncMe: Boolean): Single<Int>
    fun get(id: Long): Maybe<CallLogEntity>
    fun getLast(callType: CallType): Maybe<CallLogEntity>
    fun getAll(): Flowable<List<CallLogEntity>>
    /**
     * One server id can match several rows, so a list is returned.
     */
    fun getByServerId(serverId: Long): Maybe<List<CallLogEntity>>
    fun delete(entities: List<CallLogEntity>, syncMe: Boolean): Single<Unit>
    fun delete(entity: CallLogEntity, syncMe: Boolean): Single<Unit>
    fun delete(callTypes: Array<CallType>, syncMe: Boolean): Single<Unit>
    fun deleteAll(syncMe: Boolean): Single<Unit>
    fun deleteByServerId(serverId: Long, syncMe: Boolean): Maybe<Unit>
    fun markAllRead(): Single<Unit>
    /**
     * A live count that emits again as it changes, unlike the one-shot getCount.
     */
    fun getCountOfUnreadMissedCalls(): Flowable<Int>
    fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>>
    fun getCount(): Single<Int>
    fun destroy()
}

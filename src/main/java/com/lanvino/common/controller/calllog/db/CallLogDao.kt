/*
 * Room DAO for the calllog table. Inserts replace a row with the same id, updates and deletes
 * match rows by primary key, and the reads filter by owner. The Flowable reads emit again when the
 * table changes, while the Maybe and Single reads run once. The call-type filters compare against
 * the stored enum name, which relies on CallTypeConverter.
 */
package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * The `owner` of every query is matched against [CallLogEntity.provisioningUser]. Lists are
 * ordered oldest first.
 */
@Dao
interface CallLogDao {

    /**
     * REPLACE overwrites a row that has the same id. An entity with id 0 gets a new generated id,
     * and that id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(entity: CallLogEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putAll(entities: List<CallLogEntity>): List<Long>

    /** Keeps the [max] newest rows of the whole table. */
    @Query("DELETE FROM calllog WHERE id NOT IN (SELECT id FROM calllog ORDER BY date DESC, id DESC LIMIT :max)")
    fun deleteRest(max: Int): Int

    @Update
    fun update(entities: List<CallLogEntity>): Int

    @Update
    fun update(entity: CallLogEntity): Int

    @Delete
    fun delete(entities: List<CallLogEntity>): Int

    @Query("SELECT * FROM calllog WHERE id = :id AND provisioningUser = :owner")
    fun get(id: Long, owner: String): Maybe<CallLogEntity>

    /**
     * Sorted newest first with id as the tie-break, so the single row is the latest of that type.
     * The Maybe is empty if there is none.
     */
    @Query("SELECT * FROM calllog WHERE callType = :callType AND provisioningUser = :owner ORDER BY date DESC, id DESC LIMIT 1")
    fun getLast(callType: CallType, owner: String): Maybe<CallLogEntity>

    @Query("SELECT * FROM calllog WHERE provisioningUser = :owner ORDER BY date, id")
    fun getAll(owner: String): Flowable<List<CallLogEntity>>

    @Query("SELECT * FROM calllog WHERE serverId = :serverId AND provisioningUser = :owner ORDER BY date, id")
    fun getByServerId(serverId: Long, owner: String): Maybe<List<CallLogEntity>>

    /**
     * Clears the unread flag on every call of the owner, whatever its type.
     */
    @Query("UPDATE calllog SET unread = 0 WHERE provisioningUser = :owner")
    fun markAllRead(owner: String): Int

    /**
     * Room stores unread as 0 or 1, so unread = 1 selects the unread rows.
     */
    @Query("SELECT COUNT(*) FROM calllog WHERE callType = 'MISSED' AND unread = 1 AND provisioningUser = :owner")
    fun getCountOfUnreadMissedCalls(owner: String): Flowable<Int>

    @Query("SELECT * FROM calllog WHERE callType = 'MISSED' AND unread = 1 AND provisioningUser = :owner ORDER BY date, id")
    fun getUnreadMissedCalls(owner: String): Flowable<List<CallLogEntity>>

    @Query("SELECT COUNT(*) FROM calllog WHERE provisioningUser = :owner")
    fun getCount(owner: String): Single<Int>
}

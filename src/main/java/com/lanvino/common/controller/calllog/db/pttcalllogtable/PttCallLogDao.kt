package com.lanvino.common.controller.calllog.db.pttcalllogtable

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

import io.reactivex.Flowable

/** The `owner` of every query is matched against [PttCallLogEntity.sessionNo]; lists are oldest first. */
@Dao
interface PttCallLogDao {

    @Insert
    fun put(entity: PttCallLogEntity): Long

    @Query("SELECT * FROM pttcalllog WHERE sessionNo = :owner ORDER BY date, id")
    fun getAll(owner: String): Flowable<List<PttCallLogEntity>>

    @Query("UPDATE pttcalllog SET seen = 1 WHERE sessionNo = :owner")
    fun markAllAsSeen(owner: String): Int
}

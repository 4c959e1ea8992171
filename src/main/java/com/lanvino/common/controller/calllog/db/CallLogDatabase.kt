/*
 * Holds one Room database file with the call log and PTT call log tables and hands out their DAOs.
 * [get] opens it once per process and [destroy] closes it. Both are synchronized on the companion,
 * so they can't interleave.
 */
package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import android.content.Context

import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogConverters
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogDao
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity

/**
 * Version 1 with no schema export. The enums of both entities go through the converters named
 * below.
 */
@Database(entities = [CallLogEntity::class, PttCallLogEntity::class], version = 1, exportSchema = false)
@TypeConverters(CallTypeConverter::class, PttCallLogConverters::class)
abstract class CallLogDatabase : RoomDatabase() {

    abstract fun callLogDao(): CallLogDao

    abstract fun pttCallLogDao(): PttCallLogDao

    companion object {
        private const val NAME = "calllog.db"
        /**
         * Shared by [get] and [destroy], and read and written only under the companion's lock.
         */
        private var instance: CallLogDatabase? = null

        /** The one database of the process, opened on first use. */
        @JvmStatic
        @Synchronized
        fun get(context: Context): CallLogDatabase = instance
            ?: Room.databaseBuilder(context.applicationContext, CallLogDatabase::class.java, NAME).build().also { instance = it }

        /** Closes the database; the next [get] opens it again. */
        @JvmStatic
        @Synchronized
        fun destroy() {
            instance?.close()
            instance = null
        }
    }
}

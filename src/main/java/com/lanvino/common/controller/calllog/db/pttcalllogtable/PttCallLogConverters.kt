/*
 * Lets Room store PttCallType and PttSessionType as their names. Reading a name that is not a
 * constant of the enum makes valueOf throw.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

import android.arch.persistence.room.TypeConverter

/** Stores the PTT enums by name. */
class PttCallLogConverters {

    @TypeConverter
    fun fromCallType(callType: PttCallType): String = callType.name

    @TypeConverter
    fun toCallType(name: String): PttCallType = PttCallType.valueOf(name)

    @TypeConverter
    fun fromSessionType(type: PttSessionType): String = type.name

    @TypeConverter
    fun toSessionType(name: String): PttSessionType = PttSessionType.valueOf(name)
}

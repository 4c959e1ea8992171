package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.TypeConverter

enum class CallType {
    INCOMING,
    OUTGOING,
    MISSED,
    FORWARDED,
    COMPLETED_ELSEWHERE,
    BLOCKED,
    VOICE_MAIL,
    CONFERENCE,
    CONFERENCE_HOSTED
}

/**
 * Stores a [CallType] by its name, so queries can name a type, e.g. `'MISSED'`.
 */
class CallTypeConverter {

    @TypeConverter
    fun toName(callType: CallType): String = callType.name

    @TypeConverter
    fun toCallType(name: String): CallType = CallType.valueOf(name)
}

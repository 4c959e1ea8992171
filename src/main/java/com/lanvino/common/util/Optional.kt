package com.lanvino.common.util

/** A value or none, for streams that take no null. */
data class Optional<T>(val value: T?) {

    fun asNullable(): T? = value

    companion object {
        @JvmStatic
        fun <T> fromNullable(value: T?) = Optional(value)
    }
}

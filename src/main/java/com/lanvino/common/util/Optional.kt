package com.lanvino.common.util

/** A value that may be absent, for streams that can't carry null. */
class Optional<T> private constructor(val value: T?) {

    fun asNullable(): T? = value

    override fun equals(other: Any?): Boolean = other is Optional<*> && other.value == value

    override fun hashCode(): Int = value?.hashCode() ?: 0

    override fun toString(): String = "Optional($value)"

    companion object {
        @JvmStatic
        fun <T> fromNullable(value: T?): Optional<T> = Optional(value)
    }
}

package com.lanvino.common.util

/**
 * Argument and state checks that fail fast with the caller's message.
 */
object Preconditions {

    @JvmStatic
    fun checkArgument(expression: Boolean, message: String) {
        if (!expression) throw IllegalArgumentException(message)
    }

    @JvmStatic
    fun checkState(expression: Boolean, message: String) {
        if (!expression) throw IllegalStateException(message)
    }

    @JvmStatic
    fun <T> checkNotNull(reference: T?, message: String): T {
        return reference ?: throw NullPointerException(message)
    }
}

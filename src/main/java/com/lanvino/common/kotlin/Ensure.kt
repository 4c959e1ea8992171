package com.lanvino.common.kotlin

/** Runs [block] as an expression, so a `when` at its end must be exhaustive. */
inline fun <T> ensure(block: () -> T): T = block()

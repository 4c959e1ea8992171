/*
 * A debug-log shortcut that passes straight to Log.d.
 */
package com.lanvino.common.util

object LogUtils {

    @JvmStatic
    fun debug(tag: String, msg: String) = Log.d(tag, msg)
}

package com.lanvino.common.util

import android.content.Context

/** Puts the app's brand into configured strings (user agents, URLs). */
object LocalString {

    /** Replaces `%APP_NAME%` with the app's label and `%VERSION%` with its version name. */
    @JvmStatic
    fun getBrandedString(context: Context, text: String): String {
        val appName = context.applicationInfo.loadLabel(context.packageManager).toString()
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        return text.replace("%APP_NAME%", appName).replace("%VERSION%", version)
    }
}

package com.lanvino.common.permission

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

object PermissionHandler {

    /** True when the app holds the run-time [permission]. */
    @JvmStatic
    fun checkPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

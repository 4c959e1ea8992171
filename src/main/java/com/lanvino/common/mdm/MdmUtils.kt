package com.lanvino.common.mdm

import android.app.ActivityManager
import android.content.Context
import com.lanvino.common.util.Log

object MdmUtils {

    private const val TAG = "MdmUtils"

    /** Erases all of the app's data, as the platform does from its app settings; the process ends. */
    @JvmStatic
    fun wipeAllDataWithPackageManager(context: Context) {
        Log.i(TAG, "Wiping all app data")
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (!activityManager.clearApplicationUserData()) {
            Log.e(TAG, "Wiping app data failed")
        }
    }
}

/*
 * Groups device and build helpers: a hashed device id, a Chromebook check through a system
 * feature, a tablet check by smallest width, and the full version string.
 */
package com.lanvino.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import java.security.MessageDigest

object Utils {

    object System {

        /** SHA-256 (hex) of the device's Android ID: names this device without revealing the ID. */
        @JvmStatic
        fun getHashedDeviceId(context: Context): String {
            // A missing ID becomes an empty string, which is then hashed like any other.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            // Each byte is written as two lowercase hex digits, so the result is 64 characters.
            return MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }

        @JvmStatic
        fun isChromebook(context: Context): Boolean =
            context.packageManager.hasSystemFeature("org.chromium.arc.device_management")
    }

    object Build {

        /**
         * A smallest width of 600dp or more counts as a tablet, in either orientation.
         */
        @JvmStatic
        fun isTabletBuild(context: Context): Boolean =
            context.resources.configuration.smallestScreenWidthDp >= 600

        /** The app's version name and code, e.g. "6.1.2 build 1234". */
        @JvmStatic
        fun getFullVersion(context: Context): String {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            @Suppress("DEPRECATION")
            val code = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
            return "${info.versionName} build $code"
        }
    }
}

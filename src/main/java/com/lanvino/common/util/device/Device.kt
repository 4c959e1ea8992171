package com.lanvino.common.util.device

import android.os.Build

/** What this device is, as reported to servers. */
class Device {

    /** Maker and model, e.g. "Google Pixel 8". */
    val deviceModelVerbose: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    /** The Android release, e.g. "14". */
    val firmwareVersion: String
        get() = Build.VERSION.RELEASE
}

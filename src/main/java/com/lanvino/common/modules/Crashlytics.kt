package com.lanvino.common.modules

import com.lanvino.common.util.Log

/** Context lines for crash reports; no crash-report service is linked, so they go to the log. */
class Crashlytics {
	fun logContextInfo(tag: String, message: String) = Log.i(tag, message)
}

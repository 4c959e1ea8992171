// Stand-in for the analytics service, which this build has none of: events only go to the log.
package com.lanvino.common.analytics

import android.os.Bundle
import com.lanvino.common.util.Log

object Analytics {

    private const val TAG = "Analytics"

    @JvmStatic
    fun send(event: String, params: Bundle) {
        Log.i(TAG, "$event ${params.keySet().associateWith { params.get(it) }}")
    }
}

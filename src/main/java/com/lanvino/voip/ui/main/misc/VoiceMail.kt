/*
 * Maps a voicemail message count to badge text: no badge for None, the short voicemail string for
 * Some, and the number itself for Exactly, capped at nine.
 */
package com.lanvino.voip.ui.main.misc

import android.content.Context

import com.lanvino.common.controller.accounts.core.mwi.IMwi
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R

//hers we convert IMwi.MessageCount to  BadgeInfo that is displayed on TabIcon
fun createBadgeInfo(messageCount: IMwi.MessageCount, context: Context): BadgeInfo? {
    return when (messageCount) {
        is IMwi.MessageCount.None -> {null}
        is IMwi.MessageCount.Some -> {BadgeInfo(context.getString(R.string.tVoicemailShort))}
        is IMwi.MessageCount.Exactly -> {
            val maxCount = 9
            // Counts above nine collapse to "9+", so 12 shows "9+" while 9 shows "9".
            if (messageCount.value > maxCount) {
                BadgeInfo("$maxCount+")
            } else {
                BadgeInfo(messageCount.value.toString())
            }
        }
        else -> {
            // Any other MessageCount variant lands here and gets no badge.
            CrashInDebug.with("VoiceMail", "Unexpected count: $messageCount")
            null
        }
    }
}

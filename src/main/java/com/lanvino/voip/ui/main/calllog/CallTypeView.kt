/*
 * Maps each call type to its call log icon and builds a row of those icons. clear empties the row,
 * and add appends one image per call, labelled for accessibility. The when has no else, so a new
 * CallType constant won't compile until it gets a branch here.
 */
package com.lanvino.voip.ui.main.calllog

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout

import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.voip.R

/** The icon of each call type. */
val CallType.iconResId: Int
    get() = when (this) {
        CallType.INCOMING -> R.drawable.ic_calllog_incoming
        CallType.OUTGOING -> R.drawable.ic_calllog_outgoing
        CallType.MISSED -> R.drawable.ic_calllog_missed
        CallType.FORWARDED -> R.drawable.ic_calllog_forwarded
        CallType.COMPLETED_ELSEWHERE -> R.drawable.ic_calllog_completed_elsewhere
        CallType.BLOCKED -> R.drawable.ic_calllog_blocked
        CallType.VOICE_MAIL -> R.drawable.ic_voice_mail
        CallType.CONFERENCE -> R.drawable.ic_calllog_conference
        CallType.CONFERENCE_HOSTED -> R.drawable.ic_calllog_hosted_conference
    }

/** A row of call type icons. */
class CallTypeView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun clear() = removeAllViews()

    fun add(callType: CallType) {
        addView(ImageView(context).apply {
            setImageResource(callType.iconResId)
            // The enum name, e.g. MISSED, becomes the spoken label.
            contentDescription = callType.name
        })
    }
}

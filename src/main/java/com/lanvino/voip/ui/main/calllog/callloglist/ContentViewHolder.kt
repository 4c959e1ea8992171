/*
 * Shows one call of an expanded group: the call type icon, a short date and time with the
 * duration, the account, and the recording buttons. The row itself takes no clicks. Each button
 * passes the holder's adapter position to the click handler, which looks up the item at that
 * position. The listeners are set again on every bind, replacing those of the item the holder
 * showed before.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogContentItem
import com.lanvino.voip.ui.main.calllog.iconResId
import com.lanvino.voip.ui.shared.helpers.setVisible

import java.text.DateFormat
import java.util.Date

/** Row for one call of an expanded group, with the buttons of its recording when it has one. */
class ContentViewHolder(itemView: View) : CallLogViewHolder<CallLogContentItem>(itemView) {

    private val callType = itemView.findViewById<ImageView>(R.id.calllog_list_item_content_call_type)
    private val callInfo = itemView.findViewById<TextView>(R.id.calllog_list_item_content_call_info)
    private val callAccount = itemView.findViewById<TextView>(R.id.calllog_list_item_content_call_account)
    private val recordButtons = itemView.findViewById<View>(R.id.calllog_list_item_content_record_buttons)
    private val play = itemView.findViewById<View>(R.id.calllog_list_item_content_record_play)
    private val save = itemView.findViewById<View>(R.id.calllog_list_item_content_record_save)
    private val share = itemView.findViewById<View>(R.id.calllog_list_item_content_record_share)
    private val delete = itemView.findViewById<View>(R.id.calllog_list_item_content_record_delete)

    /**
     * Only the recording buttons react to touch; a tap or long press elsewhere on the row does
     * nothing.
     */
    override val isClickable: Boolean get() = false
    override val isLongClickable: Boolean get() = false

    override fun bind(model: CallLogContentItem, clickHandler: CallLogListClickHandler) {
        callType.setImageResource(model.callType.iconResId)
        callType.contentDescription = model.callType.name
        // The model's date is taken as epoch milliseconds, and both date and time use the locale's
        // SHORT style.
        val date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(model.date))
        // The duration is added after two spaces only when it is positive. For example, 75 seconds
        // gives the date followed by "01:15"; a zero-second call shows the date alone.
        callInfo.text = if (model.durationSeconds > 0) "$date  ${DateUtils.formatElapsedTime(model.durationSeconds.toLong())}" else date
        callAccount.text = model.accountName
        // A blank account name hides the line instead of leaving an empty gap.
        callAccount.setVisible(model.accountName.isNotBlank())
        // The buttons show only when the call has a recording file name.
        recordButtons.setVisible(model.recordFileName.isNotEmpty())
        // adapterPosition is read when the button is clicked, not when the row is bound, so the
        // handler gets the row's position at the time of the click.
        play.setOnClickListener { clickHandler.onItemPlayRecordButtonClicked(adapterPosition) }
        save.setOnClickListener { clickHandler.onItemSaveRecordButtonClicked(adapterPosition) }
        share.setOnClickListener { clickHandler.onItemShareRecordButtonClicked(adapterPosition) }
        delete.setOnClickListener { clickHandler.onItemDeleteRecordButtonClicked(adapterPosition) }
    }
}

/*
 * Fills one call-log group card from a CallLogGroupItem and routes taps on it to the caller. The
 * model's flags and its GroupType pick which child views are shown or hidden and which image or
 * icon each one gets. Every view is set again on each bind call, both when it is shown and when it
 * is hidden, so nothing carries over from an earlier bind. Clicks and context-menu requests go out
 * through clickHandler and menuListener, keyed by the holder's adapterPosition.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.graphics.Color
import android.support.v7.widget.CardView
import android.view.ContextMenu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.common.util.kotlin.setGone
import com.lanvino.common.util.kotlin.setInvisible
import com.lanvino.common.util.kotlin.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogGroupItem
import com.lanvino.voip.ui.main.calllog.CallTypeView
import com.lanvino.voip.ui.main.calllog.GroupType
import com.lanvino.voip.ui.main.calllog.accountName
import com.lanvino.voip.ui.main.calllog.callInfo
import com.lanvino.voip.ui.main.calllog.isAnonymous
import com.lanvino.voip.ui.main.calllog.isCallInfoVisible
import com.lanvino.voip.ui.main.calllog.isCallTypeIconsVisible
import com.lanvino.voip.ui.main.calllog.isConference
import com.lanvino.voip.ui.main.calllog.isRecordIndicatorVisible
import com.lanvino.voip.ui.main.calllog.isVoiceMail
import com.lanvino.voip.ui.main.calllog.presenceResId
import com.lanvino.voip.ui.shared.helpers.setVisible
import de.hdodenhof.circleimageview.CircleImageView

/**
 * menuListener may be null, and then opening a context menu on the card adds nothing.
 */
class GroupViewHolder(itemView: View, private val menuListener: ((menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?, adapterPosition: Int) -> Any?)?) : CallLogViewHolder<CallLogGroupItem>(itemView)
{
    override val isClickable: Boolean get() = false
    override val isLongClickable: Boolean get() = false
    override fun hasDivider(): Boolean = false

    val cardView = itemView.findViewById<CardView>(R.id.calllog_list_item_group_card)
    val contactPhotoCircle = itemView.findViewById<CircleImageView>(R.id.calllog_list_item_group_contact_photo_circle)
    val contactPhotoSquare = itemView.findViewById<ImageView>(R.id.calllog_list_item_group_contact_photo_square)
    val contactPresence = itemView.findViewById<ImageView>(R.id.calllog_list_item_group_contact_presence)
    val recordIndicator = itemView.findViewById<ImageView>(R.id.calllog_list_item_group_record_indicator)
    val displayName = itemView.findViewById<TextView>(R.id.calllog_list_item_group_display_name)
    val callTypeIcons = itemView.findViewById<CallTypeView>(R.id.calllog_list_item_group_call_type_icons)
    val callInfo = itemView.findViewById<TextView>(R.id.calllog_list_item_group_call_info)
    val callButton = itemView.findViewById<ImageView>(R.id.calllog_list_item_group_call_button)
    val callAccount = itemView.findViewById<TextView>(R.id.calllog_list_item_content_call_account)

    override fun bind(model: CallLogGroupItem, clickHandler: CallLogListClickHandler)
    {
        // Selected groups get brandColor, which is inherited from the base class, and every other
        // group gets a white card.
        cardView.setCardBackgroundColor(if (model.isSelected) brandColor else Color.WHITE)

        displayName.text = model.displayName

        callTypeIcons.apply {
            if (model.isCallTypeIconsVisible)
            {
                setVisible()
                // The icon view is cleared before the new call types are added, so icons from an
                // earlier bind do not pile up.
                clear()
                model.callTypes.forEach { add(it) }
                // The icon count can change between binds, so the view is asked to re-measure.
                requestLayout()
            }
            else
                setGone()
        }

        callInfo.apply {
            text = model.callInfo
            setVisible(model.isCallInfoVisible)
        }

        contactPhotoCircle.apply {
            setVisible(!model.isConference && model.type == GroupType.DEFAULT)
            // The image is set even when the circle is hidden. Precedence runs conference (no
            // image), then contact photo, then voicemail icon, then default avatar.
            if (model.isConference)
                setImageDrawable(null)
            else if (model.contactPhoto != null)
                setImageBitmap(model.contactPhoto)
            else if (model.isVoiceMail)
                setImageResource(R.drawable.ic_voice_mail)
            else
                setImageResource(R.drawable.default_avatar)
        }

        contactPhotoSquare.apply {
            setVisible(model.isConference || model.type != GroupType.DEFAULT)
            // For a DEFAULT conference, hostedCollab picks the hosted or plain conference icon. A
            // DEFAULT non-conference group clears the image, and the square is hidden in that case
            // anyway. PTT_ONE_TO_MANY gets the channel placeholder, and any other type gets the
            // 1:1 placeholder.
            if (model.type == GroupType.DEFAULT)
            {
                if (model.isConference && !model.hostedCollab)
                    setImageResource(R.drawable.ic_calllog_conference)
                else if (model.isConference && model.hostedCollab)
                {
                    setImageResource(R.drawable.ic_calllog_hosted_conference)

                }

                else
                    setImageDrawable(null)
            }else if(model.type == GroupType.PTT_ONE_TO_MANY)
            {
                setImageResource(R.drawable.ic_ptt_call_thumb_placeholder_channel)
            } else
            {
                setImageResource(R.drawable.ic_ptt_call_thumb_placeholder_1_1)
            }
        }

        contactPresence.apply {
            // A presenceResId of 0 means there is no presence icon. The view is made invisible
            // rather than gone so the layout keeps its space.
            setImageResource(model.presenceResId)
            if (model.presenceResId != 0)
                setVisible()
            else
                setInvisible()
        }

        recordIndicator.apply {
            if (model.isRecordIndicatorVisible)
                setVisible()
            else
                setInvisible()
        }

        callButton.apply {
            // Anonymous groups always hide the button, whatever isCallButtonVisible says.
            if (model.isAnonymous)
                setInvisible()
            else
            {
                if (model.type == GroupType.DEFAULT)
                {
                    setImageResource(R.drawable.btn_call_small)
                }else {
                    setImageResource(R.drawable.ic_ptt_call_button_24)
                }
                setVisible(model.isCallButtonVisible)
            }
        }

        callAccount.apply {
            text = model.accountName

            // A blank account name collapses the row with setGone, unlike presence and record,
            // which keep their space.
            if (text.isBlank())
                setGone()
            else
                setVisible()
        }

        // adapterPosition is read when the event fires, not at bind time, so each callback gets
        // the holder's position at that moment.
        cardView.setOnCreateContextMenuListener{ menu, view, info ->
            menuListener?.invoke(menu, view, info, adapterPosition)
        }

        cardView.setOnClickListener {
            clickHandler.onGroupClicked(adapterPosition)
        }

        // Only the circle photo opens the contact, and the square photo has no click listener.
        contactPhotoCircle.setOnClickListener {
            clickHandler.onContactButtonClicked(adapterPosition)
        }

        callButton.setOnClickListener {
            clickHandler.onCallButtonClicked(adapterPosition)
        }
    }
}

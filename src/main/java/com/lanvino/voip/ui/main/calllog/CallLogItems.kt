package com.lanvino.voip.ui.main.calllog

import android.graphics.Bitmap

import com.lanvino.common.controller.calllog.db.CallType

import java.text.DateFormat
import java.util.Date

/** Which calls a call log screen shows. */
enum class CallLogFilterType {
    ALL,
    MISSED
}

enum class GroupType {
    DEFAULT,
    PTT_ONE_TO_MANY,
    PTT_ONE_TO_ONE
}

/** A row of a call log list: a group of calls with one party, or one call of an expanded group. */
interface CallLogItemModel {
    val id: Long
    val date: Long
    val callType: CallType
}

/** One call, shown under its expanded group. */
class CallLogContentItem(
    override val id: Long,
    override val date: Long,
    override val callType: CallType,
    val durationSeconds: Int,
    val accountName: String,
    val recordFileName: String
) : CallLogItemModel

/**
 * Consecutive calls with one party: the first (oldest) call itself and [items], the later ones. [remoteName]
 * empty for a caller without a name; [address] is what a call back dials.
 */
class CallLogGroupItem(
    override val id: Long,
    override val date: Long,
    override val callType: CallType,
    val type: GroupType,
    val number: String,
    val remoteName: String,
    val address: String,
    val account: String,
    val conference: Boolean,
    val recordFileName: String
) : CallLogItemModel {
    var expanded = false
    var callButtonVisible = true
    var isSelected = false
    var displayName = ""
    var contactPhoto: Bitmap? = null
    val hostedCollab: Boolean
        get() = callType == CallType.CONFERENCE_HOSTED
    val items = mutableListOf<CallLogContentItem>()

    val isCallButtonVisible: Boolean
        get() = callButtonVisible

    /** The types of the group's calls, oldest first. */
    val callTypes: List<CallType>
        get() = listOf(callType) + items.map { it.callType }

    /** The id of the group's newest call: the details screen shows the calls up to it. */
    val lastId: Long
        get() = items.lastOrNull()?.id ?: id
}

val CallLogGroupItem.accountName: String
    get() = account

/** When the group's newest call was made. */
val CallLogGroupItem.callInfo: String
    get() = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(items.lastOrNull()?.date ?: date))

val CallLogGroupItem.isAnonymous: Boolean
    get() = number.isEmpty() || number.equals("anonymous", true)

val CallLogGroupItem.isCallInfoVisible: Boolean
    get() = callInfo.isNotEmpty()

val CallLogGroupItem.isCallTypeIconsVisible: Boolean
    get() = type == GroupType.DEFAULT

val CallLogGroupItem.isConference: Boolean
    get() = conference || callType == CallType.CONFERENCE || callType == CallType.CONFERENCE_HOSTED

val CallLogGroupItem.isRecordIndicatorVisible: Boolean
    get() = recordFileName.isNotEmpty() || items.any { it.recordFileName.isNotEmpty() }

val CallLogGroupItem.isVoiceMail: Boolean
    get() = callType == CallType.VOICE_MAIL

/** No presence is known for call log parties in this build: 0, no icon. */
val CallLogGroupItem.presenceResId: Int
    get() = 0

/*
 * Shared presenter logic for call log screens. A subclass loads call or push-to-talk entities,
 * groups them with the build methods and passes the groups to onCallLogDataChanged. That method
 * flattens expanded groups, stores the result in items and fires it. The record buttons look rows
 * up in items by position, so positions must refer to the list last fired.
 */
package com.lanvino.voip.ui.main.calllog

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment

import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.calllog.getNumberForContacts
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.rxkotlin.subscribeBy

import java.io.File

/**
 * The rows of a call log screen, built from the call log: groups of consecutive calls with one party. Each new
 * list goes to the screen as a [CallLogEvents.DATA_CHANGED] event.
 */
abstract class CallLogAbstractPresenter : AbstractPresenter() {

    enum class CallLogEvents : IPresenterEventTypeEnum {
        DATA_CHANGED
    }

    protected val mCallLogApi: CallLogApi = BriaGraph.callLogApi

    /**
     * Read by subclasses when they filter entities; setting it does not rebuild items by itself.
     */
    var filterType = CallLogFilterType.ALL

    /** The rows last sent to the screen. */
    @Volatile
    var items: List<CallLogItemModel> = emptyList()
        private set

    open fun isTabsVisible(): Boolean = false

    open fun onScreenNewConfig(bundle: Bundle?) {}

    /**
     * True for every call under ALL; under MISSED only for missed calls, e.g. an OUTGOING call
     * under MISSED gives false.
     */
    fun callTypeFilterTypeComparator(callType: CallType, filterType: CallLogFilterType): Boolean =
        filterType == CallLogFilterType.ALL || callType == CallType.MISSED

    /** Groups runs of consecutive calls with one party, newest group first. */
    open fun buildGroupedListFromCallLogEntities(newEntityList: List<CallLogEntity>): List<CallLogItemModel> {
        val groups = mutableListOf<CallLogGroupItem>()
        // An entity joins the last group only when compareNumber matches it with the entity just
        // before it. For example, calls A, A, B, A give A with one content item, then B, then A;
        // they are returned as A, B, A-with-one. Empty input gives an empty list, and
        // groups.last() is only reached after a group exists.
        newEntityList.forEachIndexed { i, entity ->
            if (i > 0 && compareNumber(newEntityList[i - 1], entity)) groups.last().items.add(entity.buildContentFromCallLogEntity())
            else groups.add(entity.buildGroupFromCallLogEntity())
        }
        // A reversed view of groups rather than a copy; nothing changes groups after this.
        return groups.asReversed()
    }

    /** Groups runs of consecutive sessions with one channel or user, newest group first. */
    open fun buildGroupedListFromPttCallLogEntities(newEntityList: List<PttCallLogEntity>): List<CallLogItemModel> {
        val groups = mutableListOf<CallLogGroupItem>()
        // Same run rule as for calls, but adjacency is decided by an equal remoteId.
        newEntityList.forEachIndexed { i, entity ->
            if (i > 0 && newEntityList[i - 1].remoteId == entity.remoteId) groups.last().items.add(entity.buildContentFromPttCallLogEntity())
            else groups.add(entity.buildGroupFromPttCallLogEntity())
        }
        return groups.asReversed()
    }

    /** The rows to show: each expanded group followed by its calls. */
    open fun updateExpanedPosition(items: List<CallLogItemModel>): List<CallLogItemModel> =
        items.flatMap { if (it is CallLogGroupItem && it.expanded) listOf(it) + it.items else listOf(it) }

    fun updateGroupsDisplayName(list: List<CallLogItemModel>) {
        // Mutates groups in place: a group with an empty remoteName shows its number, and content
        // rows are skipped.
        list.filterIsInstance<CallLogGroupItem>().forEach { it.displayName = it.remoteName.ifEmpty { it.number } }
    }

    fun onCallLogDataChanged(list: List<CallLogItemModel>) {
        // E.g. groups [G1 expanded with two calls, G2] become G1, call, call, G2, so positions
        // count content rows too.
        val shown = updateExpanedPosition(list)
        // Stored before the event fires, so a screen reading items and one handling the event see
        // the same list.
        items = shown
        firePresenterEvent(CallLogEvents.DATA_CHANGED, shown)
    }

    fun onItemDeleteCallRecordButtonClicked(position: Int) {
        // A position outside items or on a group row is ignored.
        val item = items.getOrNull(position) as? CallLogContentItem ?: return
        // The stored entry is cleared below whether or not this delete succeeds.
        File(item.recordFileName).delete()
        // Reloads the entry by id, blanks its record file name and writes it back; errors go only
        // to CrashInDebug.
        mCallLogApi.get(item.id)
            .flatMapSingle { it.recordFileName = ""; mCallLogApi.update(it, false) }
            .subscribeBy(onError = { CrashInDebug.with(TAG, it) })
    }

    fun onItemPlayCallRecordButtonClicked(position: Int) {
        val item = items.getOrNull(position) as? CallLogContentItem ?: return
        // The player releases itself when playback completes; prepare runs on the calling thread
        // and throws if the file can't be read.
        MediaPlayer().apply {
            setDataSource(item.recordFileName)
            setOnCompletionListener { it.release() }
            prepare()
            start()
        }
    }

    /** Copies the recording to the app's music folder. */
    fun onItemSaveCallRecordButtonClicked(position: Int) {
        val item = items.getOrNull(position) as? CallLogContentItem ?: return
        val source = File(item.recordFileName)
        // The true flag overwrites a copy already saved under the same name; copyTo throws when
        // the source file is gone.
        source.copyTo(File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), source.name), true)
    }

    /** Sharing needs a content provider for the recordings, which this build has not. */
    fun onItemShareCallRecordButtonClicked(position: Int) {
        Log.w(TAG, "onItemShareCallRecordButtonClicked: recordings can't be shared in this build")
    }

    /**
     * Header row for a normal call; its address comes from getNumberForContacts and is what the
     * list presenter's callBack dials.
     */
    protected fun CallLogEntity.buildGroupFromCallLogEntity() = CallLogGroupItem(
        id, date, callType, GroupType.DEFAULT, number, remoteName, getNumberForContacts(this),
        accountName(), isConference, recordFileName)

    protected fun CallLogEntity.buildContentFromCallLogEntity() =
        CallLogContentItem(id, date, callType, durationSeconds, accountName(), recordFileName)

    /**
     * PTT groups use remoteId as both number and address, with no name, account, conference flag
     * or recording.
     */
    protected fun PttCallLogEntity.buildGroupFromPttCallLogEntity() = CallLogGroupItem(
        id, date, pttCallType(), if (type == PttSessionType.ONE_TO_MANY) GroupType.PTT_ONE_TO_MANY else GroupType.PTT_ONE_TO_ONE,
        remoteId, "", remoteId, "", false, "")

    /**
     * PTT calls carry no duration, account or recording.
     */
    protected fun PttCallLogEntity.buildContentFromPttCallLogEntity() =
        CallLogContentItem(id, date, pttCallType(), 0, "", "")

    /**
     * An entity without an account user name gets an empty account name.
     */
    private fun CallLogEntity.accountName() = if (accountUsername.isEmpty()) "" else getAccountId()

    /**
     * Maps each PTT call type to the matching call log type, so PTT rows use the shared CallType.
     */
    private fun PttCallLogEntity.pttCallType() = when (callType) {
        PttCallType.MISSED -> CallType.MISSED
        PttCallType.OUTGOING -> CallType.OUTGOING
        PttCallType.INCOMING -> CallType.INCOMING
    }

    companion object {
        private const val TAG = "CallLogAbstractPresenter"
    }
}

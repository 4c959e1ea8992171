/*
 * Shows the details of one call-log entry. On create, the presenter forwards the full call log
 * from getAll into a serialized BehaviorSubject. Each onScreenStart attaches a fresh pipeline to
 * that subject, which replays the latest list at once. On the io scheduler the pipeline fires
 * GO_UP when the chosen id is missing, keeps entries matching the current filterType, and builds
 * one expanded group. The build methods turn the selected entry and the unbroken run of matching
 * entries before it into a header followed by content rows. The pipeline is replaced on each start
 * and disposed on unsubscribe, while the getAll feed lasts until onDestroy.
 */
package com.lanvino.voip.ui.main.calllog

import android.os.Bundle

import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject

class CallLogDetailsPresenter : CallLogAbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        GO_UP
    }

    companion object {
        private const val TAG = "CallLogDetailsPresenter"

        const val KEY_CALL_LOG_DETAILS_GROUP_ID = "KEY_CALL_LOG_DETAILS_GROUP_ID"
    }

    override fun isTabsVisible(): Boolean {
        return tabsVisible
    }

    override fun onCreate() {
        super.onCreate()

        // The results go into callLogSub rather than straight to the view, so the list outlives
        // each per-start pipeline and a restarted screen receives the last value immediately.
        mGetAllDisposable = mCallLogApi.getAll()
                .subscribe(callLogSub::onNext, callLogSub::onError, callLogSub::onComplete)
    }

    override fun onDestroy() {
        super.onDestroy()

        mGetAllDisposable?.dispose()
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()

        // Only the per-start pipeline is dropped here; the getAll feed keeps filling callLogSub
        // until onDestroy.
        mCallLogDataChangedDisposable?.dispose()
    }

    private var tabsVisible = false
    /**
     * BehaviorSubject keeps the latest list for late subscribers, and toSerialized serializes the
     * onNext, onError and onComplete calls coming from the getAll subscription.
     */
    private val callLogSub: Subject<List<CallLogEntity>> = BehaviorSubject.create<List<CallLogEntity>>().toSerialized()

    private var mCallLogDataChangedDisposable: Disposable? = null
    private var mGetAllDisposable: Disposable? = null

    /**
     * Id of the entry whose details are shown; it stays null until a bundle supplies one.
     */
    private var mGroupEntityId: Long? = null

    fun onScreenStart(bundle: Bundle?) {
        mGroupEntityId = if (bundle != null) {
            // If the bundle lacks the key, the previous id is kept, or -1 is used when none was
            // set, so that a missing key does not clear an already selected entry.
            bundle.getLong(KEY_CALL_LOG_DETAILS_GROUP_ID, mGroupEntityId ?: -1)
        } else {
            mGroupEntityId
        }

        (bundle?.getSerializable("FILTER_TYPE") as? CallLogFilterType)?.let { filterType = it }

        // Disposing first stops a repeated start, including one via onScreenNewConfig, from
        // leaving two pipelines pushing data to the view.
        mCallLogDataChangedDisposable?.dispose()

        mCallLogDataChangedDisposable = callLogSub
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                // leave the details screen once the shown entry is no longer in the log
                .doOnNext { list ->
                    list.firstOrNull { it.id == mGroupEntityId }
                            ?: firePresenterEvent(Events.GO_UP) }
                .map { entities ->

                    val callLogEntities = mutableListOf<CallLogEntity>()

                    // filterType is read on every emission, so a filter changed later applies from
                    // the next list.
                    for (entity in entities) {
                        if (callTypeFilterTypeComparator(entity.callType, filterType)) {
                            callLogEntities.add(entity)
                        }
                    }
                    callLogEntities
                }
                .map { list: List<CallLogEntity> ->
                    val model = buildGroupedListFromCallLogEntities(list)
                    // Display names are resolved here on the io thread, before the model reaches
                    // onCallLogDataChanged.
                    updateGroupsDisplayName(model)
                    model }
                .subscribeBy(
                        onNext = { onCallLogDataChanged(it) },
                        onError = { Log.e(TAG, "CallLogApi error", it) },
                        onComplete = { Log.w(TAG, "CallLogApi complete") }
                )
    }

    override fun getTitle(): String {
        return getString(R.string.tCallDetails)
    }

    override fun onScreenNewConfig(bundle: Bundle?) {
        onScreenStart(bundle)
    }

    override fun buildGroupedListFromCallLogEntities(newEntityList: List<CallLogEntity>): List<CallLogItemModel> {
        val model = mutableListOf<CallLogItemModel>()
        // The index is -1 when the id is absent from the filtered list, and the method then
        // returns an empty model.
        val expandedGroupIndex = newEntityList.indexOfFirst { it.id == mGroupEntityId }
        if (expandedGroupIndex != -1) {
            val groupLogEntity = newEntityList[expandedGroupIndex]

            // collect the preceding entries with the same number, oldest first
            val items = mutableListOf<CallLogEntity>()
            // Walks back to index 0 and stops at the first number mismatch. For example, if
            // indices 0..3 hold numbers X, Y, Y, Y and the selection is 3, the walk visits 3, 2
            // and 1, stops at 0, and items holds entries 1..3 in index order.
            for (index in expandedGroupIndex downTo 0) {
                val logEntity = newEntityList[index]

                if (compareNumber(groupLogEntity, logEntity)) {
                    items.add(0, logEntity)
                } else break
            }

            var currentGroup: CallLogGroupItem? = null
            // The earliest entry of the run becomes the expanded header without a call button, and
            // every later entry, the selected one included when the run is longer than one,
            // becomes a content row.
            items.forEach { item ->
                if (currentGroup == null) {
                    currentGroup = item.buildGroupFromCallLogEntity()
                    currentGroup?.expanded = true
                    currentGroup?.callButtonVisible = false
                } else {
                    currentGroup!!.items.add(item.buildContentFromCallLogEntity())
                }
            }

            // The header and its rows are flattened, so the header sits at position 0 and the rows
            // follow in index order.
            currentGroup?.let { group ->
                model += group
                model += group.items
            }
        }
        return model
    }

    /**
     * Mirrors buildGroupedListFromCallLogEntities, but the run is made of entries with an equal
     * remoteId.
     */
    override fun buildGroupedListFromPttCallLogEntities(newEntityList: List<PttCallLogEntity>): List<CallLogItemModel> {
        val pttModel = mutableListOf<CallLogItemModel>()

        val expandedGroupIndex = newEntityList.indexOfFirst { it.id == mGroupEntityId }

        if (expandedGroupIndex != -1) {
            val groupLogEntity = newEntityList[expandedGroupIndex]
            // collect the preceding entries with the same remote id, oldest first
            val items = mutableListOf<PttCallLogEntity>()
            for (index in expandedGroupIndex downTo 0) {
                val logEntity = newEntityList[index]
                if (groupLogEntity.remoteId == logEntity.remoteId) {
                    items.add(0, logEntity)
                } else break
            }

            var currentGroup: CallLogGroupItem? = null

            items.forEach { item ->
                if (currentGroup == null) {
                    currentGroup = item.buildGroupFromPttCallLogEntity()
                    currentGroup?.expanded = true
                    currentGroup?.callButtonVisible = false
                } else {
                    currentGroup!!.items.add(item.buildContentFromPttCallLogEntity())
                }
            }

            currentGroup?.let { group ->
                pttModel += group
                pttModel += group.items
            }
        }
        return pttModel
    }

    /**
     * Returns the items unchanged; no expansion position is adjusted on this screen.
     */
    override fun updateExpanedPosition(items: List<CallLogItemModel>): List<CallLogItemModel> {
        return items

    }
}

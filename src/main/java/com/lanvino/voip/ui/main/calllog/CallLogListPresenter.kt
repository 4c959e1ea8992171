package com.lanvino.voip.ui.main.calllog

import android.os.Bundle

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** The call log tab: the groups of the whole call log, newest first. */
class CallLogListPresenter : CallLogAbstractPresenter() {

    private var mGetAllDisposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()
        mGetAllDisposable = mCallLogApi.getAll()
            .observeOn(Schedulers.io())
            .map { list: List<CallLogEntity> ->
                val model = buildGroupedListFromCallLogEntities(list.filter { callTypeFilterTypeComparator(it.callType, filterType) })
                updateGroupsDisplayName(model)
                model
            }
            .subscribe({ onCallLogDataChanged(it) }, { Log.e(TAG, "CallLogApi error", it) })
    }

    override fun onDestroy() {
        super.onDestroy()
        mGetAllDisposable?.dispose()
    }

    override fun getTitle(): String = getString(R.string.tab_call_log)

    /** The arguments of the details screen of the group at [position]: its newest call and the filter. */
    fun detailsBundle(position: Int): Bundle? {
        val group = items.getOrNull(position) as? CallLogGroupItem ?: return null
        return Bundle().apply {
            putLong(CallLogDetailsPresenter.KEY_CALL_LOG_DETAILS_GROUP_ID, group.lastId)
            putSerializable("FILTER_TYPE", filterType)
        }
    }

    /** Calls the party of the group at [position] back; false when no account can call. */
    fun callBack(position: Int): Boolean {
        val group = items.getOrNull(position) as? CallLogGroupItem ?: return false
        val nickname = BriaGraph.accounts.getAccount(group.account)?.nickname ?: ""
        return BriaGraph.phoneCtrl.call(group.address, nickname, group.displayName, CallData.ECallType.Generic)
    }

    companion object {
        private const val TAG = "CallLogListPresenter"
    }
}

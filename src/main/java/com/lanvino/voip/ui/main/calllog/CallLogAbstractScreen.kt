/*
 * Base screen for call log lists. onCreate attaches one adapter to the recycler. onStart
 * subscribes to the presenter and copies its current items, and DATA_CHANGED events then replace
 * the adapter's rows until onStop unsubscribes. Record button clicks pass the adapter position to
 * the presenter, where it indexes the same list as presenter.items.
 */
package com.lanvino.voip.ui.main.calllog

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogAdapter
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogListClickHandler

/** A call log list in R.layout.calllog_list_screen, with the rows its presenter sends while the screen shows. */
abstract class CallLogAbstractScreen<P : CallLogAbstractPresenter> : AbstractScreen<P>(), CallLogListClickHandler {

    /**
     * Created with no context menu listener; this screen handles the row clicks itself.
     */
    protected val adapter = CallLogAdapter(this, null)

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        layout.findViewById<RecyclerView>(R.id.calllog_list_recycler).apply {
            layoutManager = LinearLayoutManager(activity)
            addItemDecoration(CallLogAdapter.Divider)
            adapter = this@CallLogAbstractScreen.adapter
        }
    }

    override fun onStart(args: Bundle?) {
        super.onStart(args)
        presenter.subscribe(this)
        // Events fired while the screen was unsubscribed are not received, so the last stored list
        // is read directly.
        adapter.items = presenter.items
    }

    override fun onStop(isScreenFinishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(isScreenFinishing)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        if (event.type == CallLogAbstractPresenter.CallLogEvents.DATA_CHANGED) {
            // This cast is unchecked; the shown presenter only fires this event type with a
            // List<CallLogItemModel>.
            adapter.items = event.data as List<CallLogItemModel>
        }
    }

    override fun onItemDeleteRecordButtonClicked(position: Int) = presenter.onItemDeleteCallRecordButtonClicked(position)

    override fun onItemSaveRecordButtonClicked(position: Int) = presenter.onItemSaveCallRecordButtonClicked(position)

    override fun onItemShareRecordButtonClicked(position: Int) = presenter.onItemShareCallRecordButtonClicked(position)

    override fun onItemPlayRecordButtonClicked(position: Int) = presenter.onItemPlayCallRecordButtonClicked(position)
}

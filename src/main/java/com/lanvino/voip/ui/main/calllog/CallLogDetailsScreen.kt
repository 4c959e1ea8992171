/*
 * Hosts the call-log details list and drives CallLogDetailsPresenter. Each start passes the start
 * bundle to the presenter, which rebuilds its pipeline and emits the single expanded group. A
 * GO_UP event from the presenter makes the coordinator navigate up. Call, contact and group clicks
 * are ignored, while the recording buttons forward their list position to the presenter. An
 * incoming message carrying a FILTER_TYPE sets it on the presenter before the base class handles
 * the message.
 */
package com.lanvino.voip.ui.main.calllog

import android.os.Bundle
import android.support.annotation.MainThread

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R

@Layout(R.layout.calllog_list_screen)
class CallLogDetailsScreen : CallLogAbstractScreen<CallLogDetailsPresenter>() {

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)

        when (event.type) {
            // The presenter raises this when the shown entry is no longer in the call log.
            CallLogDetailsPresenter.Events.GO_UP -> mCoordinator.flow().goUp()
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        (message.getSerializable("FILTER_TYPE") as? CallLogFilterType)?.let { presenter.filterType = it }
        super.onNewMessage(message, sender)
    }

    override fun getPresenterClass(): Class<CallLogDetailsPresenter> {
        return CallLogDetailsPresenter::class.java
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mIgnoreUpButton = true
    }

    @MainThread
    override fun onStart(firstElement: Bundle?) {
        super.onStart(firstElement)
        // Each start rebuilds the presenter pipeline; a null bundle keeps the previously stored
        // group id.
        presenter.onScreenStart(firstElement)
    }

    override fun onCallButtonClicked(position: Int) {
        // not necessary in details screen
    }

    override fun onContactButtonClicked(position: Int) {
        // not necessary in details screen
    }

    override fun onGroupClicked(position: Int) {
        // not necessary in details screen
    }

    override fun onItemDeleteRecordButtonClicked(position: Int) {
        // Positions index the flat list, where 0 is the header and the content rows follow.
        presenter.onItemDeleteCallRecordButtonClicked(position)
    }

    override fun onItemSaveRecordButtonClicked(position: Int) {
        presenter.onItemSaveCallRecordButtonClicked(position)
    }

    override fun onItemShareRecordButtonClicked(position: Int) {
        presenter.onItemShareCallRecordButtonClicked(position)
    }

    override fun onItemPlayRecordButtonClicked(position: Int) {
        presenter.onItemPlayCallRecordButtonClicked(position)
    }

    companion object {
        private const val TAG = "CallLogDetailsScreen"
    }
}

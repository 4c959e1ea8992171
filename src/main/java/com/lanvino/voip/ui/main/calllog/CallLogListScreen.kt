/*
 * The call log tab screen. Tapping a group or its contact opens the details screen with the
 * presenter's bundle. A failed call back shows the phone controller's last error in a long toast.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

/** The call log tab; a group opens its details. */
@Layout(R.layout.calllog_list_screen)
class CallLogListScreen : CallLogAbstractScreen<CallLogListPresenter>() {

    override fun getPresenterClass(): Class<CallLogListPresenter> = CallLogListPresenter::class.java

    override fun onGroupClicked(position: Int) {
        // A content row gives a null bundle, so tapping it does nothing.
        presenter.detailsBundle(position)?.let { mCoordinator.flow(it).goTo(EScreenList.CALL_LOG_DETAILS) }
    }

    override fun onContactButtonClicked(position: Int) = onGroupClicked(position)

    override fun onCallButtonClicked(position: Int) {
        if (!presenter.callBack(position)) {
            toastLong(BriaGraph.phoneCtrl.lastError.description)
        }
    }
}

/*
 * Finds the state container, the list, the no-data text and the optional permission button in the
 * given layout once, so that callers can switch between them.
 */
package com.lanvino.voip.ui.main.dialer

import android.view.View
import android.widget.TextView
import com.kennyc.view.MultiStateView
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.voip.R

/** The list, loading, empty and permission-error states of a screen (ids multi_state_*). */
class MultiStateViewHelper(layout: View, activity: AbstractActivity) {
	/**
	 * Each non-null field fails at construction if the layout lacks its view; only the permission
	 * button may be missing.
	 */
	val multiStateView: MultiStateView = layout.findViewById(R.id.multi_state_view)!!
	val fastScrollerRecyclerView: FastScrollerRecyclerView = layout.findViewById(R.id.multi_state_list)!!
	val permissionErrorButton: View? = layout.findViewById(R.id.multi_state_permission_button)
	val noDataView: TextView = layout.findViewById(R.id.multi_state_no_data)!!
}

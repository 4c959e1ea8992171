package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

/** A long press on the row at index. */
public interface OnRecyclerItemLongClickListener {
	void onItemLongClick(View item, int index);
}

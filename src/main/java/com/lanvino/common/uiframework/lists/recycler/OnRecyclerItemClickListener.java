package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

/** A tap on the row at index. */
public interface OnRecyclerItemClickListener {
	void onItemClick(View item, int index);
}

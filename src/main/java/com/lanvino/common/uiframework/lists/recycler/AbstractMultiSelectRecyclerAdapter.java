package com.lanvino.common.uiframework.lists.recycler;

import android.support.v7.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/** A RecyclerView adapter that keeps which rows are selected: none, one, or several. */
public abstract class AbstractMultiSelectRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	public enum SelectionMode { None, Single, Multiple }

	private SelectionMode mSelectionMode = SelectionMode.None;
	private final Set<Integer> mSelected = new HashSet<>();

	public void setSelectionMode(SelectionMode mode) {
		mSelectionMode = mode;
		mSelected.clear();
		notifyDataSetChanged();
	}

	public SelectionMode getSelectionMode() {
		return mSelectionMode;
	}

	public boolean isSelected(int position) {
		return mSelected.contains(position);
	}

	/** Selects the row (Single mode drops the one selected before); does nothing in None mode. */
	public void select(int position) {
		if (mSelectionMode == SelectionMode.None) {
			return;
		}
		if (mSelectionMode == SelectionMode.Single) {
			mSelected.clear();
		}
		mSelected.add(position);
		notifyDataSetChanged();
	}
}

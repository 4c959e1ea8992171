// Stands in for com.kennyc:multistateview (not served): a FrameLayout that shows one child per state.
package com.kennyc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Shows the child whose tag names the state ("content", "error", "empty", "loading"); the others are hidden. */
public class MultiStateView extends FrameLayout {
	public static final int VIEW_STATE_CONTENT = 0;
	public static final int VIEW_STATE_ERROR = 1;
	public static final int VIEW_STATE_EMPTY = 2;
	public static final int VIEW_STATE_LOADING = 3;
	private static final String[] TAGS = {"content", "error", "empty", "loading"};

	private int mViewState = VIEW_STATE_CONTENT;

	public MultiStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getViewState() {
		return mViewState;
	}

	public void setViewState(int state) {
		mViewState = state;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(TAGS[state].equals(child.getTag()) ? VISIBLE : GONE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setViewState(mViewState);
	}
}

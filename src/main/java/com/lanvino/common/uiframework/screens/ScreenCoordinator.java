package com.lanvino.common.uiframework.screens;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The stack of screens shown in one container (the activity's, or a {@code ScreenHolderDialog}'s): only the top one
 * is in the container. Screens below the top keep their instance; after the activity is re-created they are
 * built again, from their arguments and saved values, when they come back.
 */
public final class ScreenCoordinator {
	private static final String TAG = "ScreenCoordinator";
	private static final String KEY_STACK = "ScreenCoordinator.stack";

	private final AbstractActivity mActivity;
	private final ViewGroup mContainer;
	private final AbstractScreen<?> mMessageTarget;
	private final Runnable mOnEmpty;
	private final ArrayList<Record> mStack = new ArrayList<>();
	private boolean mStarted;

	/**
	 * @param messageTarget gets the message of the last screen's goUp, or null
	 * @param onEmpty runs when the last screen went up
	 */
	public ScreenCoordinator(AbstractActivity activity, ViewGroup container, AbstractScreen<?> messageTarget,
			Runnable onEmpty) {
		mActivity = activity;
		mContainer = container;
		mMessageTarget = messageTarget;
		mOnEmpty = onEmpty;
	}

	public Flow flow() {
		return new Flow(null);
	}

	/** A flow that carries this bundle: the arguments of goTo's screen, or the message of goUp. */
	public Flow flow(Bundle bundle) {
		return new Flow(bundle);
	}

	public final class Flow {
		private final Bundle mBundle;

		private Flow(Bundle bundle) {
			mBundle = bundle;
		}

		/** Shows the screen above the current one; the current one, if the same screen, gets onNewConfig. */
		public void goTo(IScreenEnum screen) {
			Record top = top();
			if (top != null && top.id == screen) {
				top.screen.onNewConfig(mBundle);
				return;
			}
			if (top != null) {
				hide(top, false);
			}
			Record record = new Record(screen, mBundle != null ? mBundle : new Bundle());
			mStack.add(record);
			show(record);
		}

		/** Closes the top screen; the one below comes back and gets this flow's bundle, if any, by onNewMessage. */
		public void goUp() {
			if (mStack.isEmpty()) {
				return;
			}
			Record closed = mStack.remove(mStack.size() - 1);
			hide(closed, true);
			Record top = top();
			AbstractScreen<?> target = mMessageTarget;
			if (top == null) {
				mOnEmpty.run();
			} else {
				show(top);
				target = top.screen;
			}
			if (mBundle != null && target != null) {
				target.onNewMessage(mBundle, closed.id);
			}
		}

		/** Closes every screen and shows this one alone, as the switch between top-level screens does. */
		public void goToRoot(IScreenEnum screen) {
			for (int i = mStack.size() - 1; i >= 0; i--) {
				Record record = mStack.get(i);
				if (i == mStack.size() - 1) {
					hide(record, true);
				} else if (record.screen != null) {
					record.screen.destroy(true);
				}
			}
			mStack.clear();
			goTo(screen);
		}
	}

	private Record top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
	}

	private void show(Record record) {
		if (record.screen == null) {
			try {
				record.screen = record.id.getScreenClass().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot build the screen " + record.id, e);
			}
			record.screen.create(mActivity, this, record, mContainer, mStack.indexOf(record) > 0);
		}
		mContainer.addView(record.screen.getLayout());
		if (mStarted) {
			record.screen.start();
			record.screen.resume();
		}
	}

	private void hide(Record record, boolean finishing) {
		if (mStarted) {
			record.screen.stop(finishing);
		}
		mContainer.removeView(record.screen.getLayout());
		if (finishing) {
			record.screen.destroy(true);
		}
	}

	/** The host started: the top screen starts. */
	public void start() {
		mStarted = true;
		if (top() != null) {
			top().screen.start();
		}
	}

	public void resume() {
		if (top() != null) {
			top().screen.resume();
		}
	}

	public void stop(boolean finishing) {
		if (mStarted && top() != null) {
			top().screen.stop(finishing);
		}
		mStarted = false;
	}

	/** The host goes: every built screen is destroyed. */
	public void destroy(boolean finishing) {
		for (Record record : mStack) {
			if (record.screen != null) {
				record.screen.destroy(finishing);
				record.screen = null;
			}
		}
	}

	/** Keeps the stack, with each screen's arguments and saved values, in the activity's state. */
	public void saveState(Bundle outState) {
		ArrayList<Bundle> stack = new ArrayList<>();
		for (Record record : mStack) {
			Bundle saved = new Bundle();
			for (Map.Entry<String, Object> entry : record.saved.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof Parcelable) {
					saved.putParcelable(entry.getKey(), (Parcelable) value);
				} else if (value instanceof Serializable) {
					saved.putSerializable(entry.getKey(), (Serializable) value);
				} else if (value != null) {
					Log.w(TAG, "Not kept across re-creation: " + entry.getKey());
				}
			}
			Bundle state = new Bundle();
			state.putSerializable("id", record.id);
			state.putBundle("args", record.args);
			state.putBundle("saved", saved);
			stack.add(state);
		}
		outState.putParcelableArrayList(KEY_STACK, stack);
	}

	/** Rebuilds the stack of saveState and shows its top screen. */
	public void restoreState(Bundle savedState) {
		ArrayList<Bundle> stack = savedState.getParcelableArrayList(KEY_STACK);
		if (stack == null || stack.isEmpty()) {
			return;
		}
		for (Bundle state : stack) {
			Record record = new Record((IScreenEnum) state.getSerializable("id"), state.getBundle("args"));
			Bundle saved = state.getBundle("saved");
			for (String key : saved.keySet()) {
				record.saved.put(key, saved.get(key));
			}
			mStack.add(record);
		}
		show(top());
	}

	static final class Record {
		final IScreenEnum id;
		final Bundle args;
		final HashMap<String, Object> saved = new HashMap<>();
		AbstractScreen<?> screen;

		Record(IScreenEnum id, Bundle args) {
			this.id = id;
			this.args = args;
		}
	}
}

package com.lanvino.common.uiframework.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.StringRes;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;

/**
 * The logic behind a screen. The framework builds it through its no-argument constructor when the screen is
 * created and destroys it with the screen. Events reach the screen only while it is subscribed, always on the
 * main thread.
 */
public abstract class AbstractPresenter {
	private Context mContext;
	private AbstractScreen<?> mScreen;
	private boolean mDestroyed;

	/** Called by the framework right after construction. */
	public final void create(Context context) {
		mContext = context.getApplicationContext();
		onCreate();
	}

	/** Called by the framework when the screen goes; later calls do nothing. */
	public final void destroy() {
		if (!mDestroyed) {
			mDestroyed = true;
			unsubscribe();
			onDestroy();
		}
	}

	@MainThread
	protected void onCreate() {
	}

	@MainThread
	protected void onDestroy() {
	}

	protected void onUnsubscribe() {
	}

	public Context getContext() {
		return mContext;
	}

	public Resources getResources() {
		return mContext.getResources();
	}

	public String getString(@StringRes int id) {
		return mContext.getString(id);
	}

	/** The screen's title, unless the screen gives its own. */
	public String getTitle() {
		return null;
	}

	public void subscribe(AbstractScreen<?> screen) {
		mScreen = screen;
	}

	public void unsubscribe() {
		if (mScreen != null) {
			mScreen = null;
			onUnsubscribe();
		}
	}

	public void firePresenterEvent(IPresenterEventTypeEnum type) {
		firePresenterEvent(type, null);
	}

	public void firePresenterEvent(IPresenterEventTypeEnum type, Object data) {
		PresenterEvent event = new PresenterEvent(type, data);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(event);
		} else {
			new Handler(Looper.getMainLooper()).post(() -> deliver(event));
		}
	}

	private void deliver(PresenterEvent event) {
		AbstractScreen<?> screen = mScreen;
		if (screen != null) {
			screen.onPresenterEvent(event);
		}
	}

	protected void debug(String message) {
		Log.d(getClass().getSimpleName(), message);
	}
}

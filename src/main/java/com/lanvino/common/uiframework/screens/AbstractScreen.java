package com.lanvino.common.uiframework.screens;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MenuRes;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Consumer;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.customelements.internal.views.undo.UndoActionView;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.ColorView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.customizers.ViewCustomizer;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.util.Log;

import java.lang.reflect.Field;

import io.reactivex.disposables.CompositeDisposable;

/**
 * One screen: a toolbar over the {@link Layout} of the subclass, driven by its {@link ScreenCoordinator}.
 * Lifecycle: onCreate(arguments) once; onStart (the arguments on the first start, else null) and onResume while it
 * shows; onStop(finishing) when it hides; onDestroy(finishing) when it goes. Values given to {@link #save} are
 * back in {@link #restore} after the activity is re-created.
 */
public abstract class AbstractScreen<P extends AbstractPresenter> implements View.OnClickListener,
		Toolbar.OnMenuItemClickListener, PopupMenu.OnMenuItemClickListener {
	private static final String MENU_NORMAL = "MENU_INFLATION_NORMAL";
	private static final String MENU_UPDATE = "MENU_INFLATION_UPDATE";
	private static final String MENU_POPUP = "MENU_INFLATION_POPUP";
	private static final int RESULT_DIALOG = 0x7fff0001;

	protected ScreenCoordinator mCoordinator;
	/** Cleared when the screen stops. */
	protected final CompositeDisposable mStartStopDisposables = new CompositeDisposable();
	/** Set in onCreate to show no Up arrow on this screen. */
	protected boolean mIgnoreUpButton;

	private AbstractActivity mActivity;
	private ScreenCoordinator.Record mRecord;
	private P mPresenter;
	private View mLayout;
	private Toolbar mToolbar;
	private boolean mStarted;
	private boolean mVisible;
	private final SparseArray<Dialog> mDialogs = new SparseArray<>();
	private UndoActionView mUndoAction;

	final void create(AbstractActivity activity, ScreenCoordinator coordinator, ScreenCoordinator.Record record,
			ViewGroup container, boolean canGoUp) {
		mActivity = activity;
		mCoordinator = coordinator;
		mRecord = record;
		try {
			mPresenter = getPresenterClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot build the presenter of " + getClass().getName(), e);
		}
		mPresenter.create(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		mLayout = inflater.inflate(R.layout.screen_frame, container, false);
		mToolbar = mLayout.findViewById(R.id.screen_toolbar);
		Layout layout = getClass().getAnnotation(Layout.class);
		if (layout != null) {
			inflater.inflate(layout.value(), (ViewGroup) mLayout.findViewById(R.id.screen_content), true);
		}
		bindFields();
		onCreate(record.args);
		if (canGoUp && !mIgnoreUpButton) {
			mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			mToolbar.setNavigationOnClickListener(v -> mCoordinator.flow().goUp());
		}
		mToolbar.setOnMenuItemClickListener(this);
		inflateMenu(MENU_NORMAL);
	}

	private void bindFields() {
		for (Class<?> c = getClass(); c != AbstractScreen.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				InjectView inject = field.getAnnotation(InjectView.class);
				View view = inject == null ? null : mLayout.findViewById(inject.value());
				if (view == null) {
					continue;
				}
				field.setAccessible(true);
				try {
					field.set(this, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				if (field.isAnnotationPresent(Clickable.class)) {
					view.setOnClickListener(this);
				}
				ColorView color = field.getAnnotation(ColorView.class);
				if (color != null) {
					ViewCustomizer customizer = mActivity.getCustomizerFactory()
							.getCustomizer(view.getClass(), color.back(), color.inv());
					customizer.setTarget(view);
					customizer.applyChanges();
				}
			}
		}
	}

	final void start() {
		mToolbar.setTitle(getTitle());
		Bundle args = mStarted ? null : mRecord.args;
		mStarted = true;
		onStart(args);
	}

	final void resume() {
		mVisible = true;
		onResume();
	}

	final void stop(boolean finishing) {
		mVisible = false;
		onStop(finishing);
		mStartStopDisposables.clear();
	}

	final void destroy(boolean finishing) {
		onDestroy(finishing);
		for (int i = 0; i < mDialogs.size(); i++) {
			mDialogs.valueAt(i).dismiss();
		}
		mDialogs.clear();
		destroyPresenter();
	}

	public abstract Class<P> getPresenterClass();

	protected void onCreate(Bundle args) {
	}

	protected void onStart(Bundle args) {
	}

	protected void onResume() {
	}

	protected void onStop(boolean isScreenFinishing) {
	}

	protected void onDestroy(boolean isScreenFinishing) {
	}

	/** A goTo to this screen while it is on top: the new arguments. */
	protected void onNewConfig(Bundle args) {
	}

	/** The bundle that the screen above gave to flow(bundle).goUp() when it closed. */
	protected void onNewMessage(Bundle message, IScreenEnum from) {
	}

	public void onPresenterEvent(PresenterEvent event) {
	}

	@Override
	public void onClick(View v) {
	}

	/** Clicks on the toolbar menu and on the menus of {@link #showPopupMenu(int, View, int)}. */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return false;
	}

	/** Adjusts a menu after inflation: the toolbar's (key MENU_INFLATION_NORMAL or _UPDATE) or a popup's. */
	protected void updateMenuItems(Menu menu, String updateKey) {
	}

	/** Builds the dialog of {@link #showDialog}; called for each showing. */
	protected Dialog createDialog(int which, Bundle data) {
		return null;
	}

	/** A dialog to host a screen shown for a result; null shows the screen in the flow. */
	protected ScreenHolderDialog createDialogForResult(IScreenEnum whichScreen, Bundle data) {
		return null;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public String getTitle() {
		return mPresenter.getTitle();
	}

	public P getPresenter() {
		return mPresenter;
	}

	public AbstractActivity getActivity() {
		return mActivity;
	}

	/** The screen's root view, toolbar included. */
	public View getLayout() {
		return mLayout;
	}

	/** The undo bar at the bottom of the screen. */
	public UndoActionView getUndoAction() {
		if (mUndoAction == null) {
			mUndoAction = new UndoActionView(mActivity);
			((ViewGroup) mLayout).addView(mUndoAction);
		}
		return mUndoAction;
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	/** True between onResume and onStop. */
	public boolean isVisible() {
		return mVisible;
	}

	public boolean isInTabletMode() {
		return mActivity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	protected void destroyPresenter() {
		mPresenter.destroy();
	}

	public void save(String key, Object value) {
		mRecord.saved.put(key, value);
	}

	public Object restore(String key) {
		return mRecord.saved.get(key);
	}

	public String getString(@StringRes int id) {
		return mActivity.getString(id);
	}

	public String getString(@StringRes int id, Object... formatArgs) {
		return mActivity.getString(id, formatArgs);
	}

	public void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	protected void debug(String message) {
		Log.d(getClass().getSimpleName(), message);
	}

	public void toastShort(String text) {
		Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
	}

	public void toastShort(@StringRes int text) {
		Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
	}

	public void toastLong(String text) {
		Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
	}

	public void toastLong(@StringRes int text) {
		Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
	}

	/** Inflates the toolbar menu of the {@link com.lanvino.common.uiframework.annotations.Menu} again. */
	public void invalidateMenu() {
		inflateMenu(MENU_UPDATE);
	}

	private void inflateMenu(String key) {
		com.lanvino.common.uiframework.annotations.Menu menu =
				getClass().getAnnotation(com.lanvino.common.uiframework.annotations.Menu.class);
		if (menu != null) {
			mToolbar.getMenu().clear();
			mToolbar.inflateMenu(menu.value());
			updateMenuItems(mToolbar.getMenu(), key);
		}
	}

	/** A popup menu at the anchor; updateMenuItems adjusts it and onMenuItemClick gets its clicks. */
	public void showPopupMenu(@MenuRes int menuRes, View anchor, int gravity) {
		PopupMenu popup = new PopupMenu(mActivity, anchor, gravity);
		popup.inflate(menuRes);
		updateMenuItems(popup.getMenu(), MENU_POPUP);
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	public void showPopupMenu(@MenuRes int menuRes, View anchor, Consumer<Menu> onShow,
			PopupMenu.OnMenuItemClickListener listener) {
		PopupMenu popup = new PopupMenu(mActivity, anchor);
		popup.inflate(menuRes);
		onShow.accept(popup.getMenu());
		popup.setOnMenuItemClickListener(listener);
		popup.show();
	}

	public void showDialog(int which) {
		showDialog(which, null);
	}

	/** Shows the dialog that createDialog builds now, in place of one shown before under the same id. */
	public void showDialog(int which, Bundle data) {
		dismissDialog(which);
		Dialog dialog = createDialog(which, data);
		if (dialog != null) {
			show(which, dialog);
		}
	}

	public void dismissDialog(int which) {
		Dialog dialog = mDialogs.get(which);
		if (dialog != null) {
			mDialogs.remove(which);
			dialog.dismiss();
		}
	}

	private void show(int which, Dialog dialog) {
		if (dialog instanceof ScreenHolderDialog) {
			((ScreenHolderDialog) dialog).setMessageTarget(this);
		}
		mDialogs.put(which, dialog);
		dialog.show();
	}

	public void showScreenForResult(IScreenEnum screen) {
		showScreenForResult(screen, 0, null);
	}

	/**
	 * Shows the screen in the dialog of createDialogForResult, else on tablets in a dialog of this style (unless 0),
	 * else in the flow. Its result comes back through onNewMessage.
	 */
	public void showScreenForResult(IScreenEnum screen, int style, Bundle data) {
		Bundle args = data != null ? data : new Bundle();
		ScreenHolderDialog dialog = createDialogForResult(screen, args);
		if (dialog == null && style != 0 && isInTabletMode()) {
			dialog = ScreenHolderDialog.builder(mActivity).screen(screen).style(style).bundle(args).build();
		}
		if (dialog == null) {
			mCoordinator.flow(args).goTo(screen);
		} else {
			dismissDialog(RESULT_DIALOG);
			show(RESULT_DIALOG, dialog);
		}
	}

	public boolean checkPermission(String permission) {
		return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Asks for a permission not granted yet; the answer comes to onRequestPermissionsResult. */
	public void requestPermission(String permission, int requestCode, String explanation) {
		if (checkPermission(permission)) {
			return;
		}
		if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
			toastLong(explanation);
		}
		mActivity.requestPermission(this, permission, requestCode);
	}
}

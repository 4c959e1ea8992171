package com.lanvino.common.uiframework.activities;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.customizers.CustomizerFactory;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ScreenCoordinator;

/**
 * Hosts screens in the view {@code R.id.abstract_activity_screen_container} of its content layout:
 * {@code mCoordinator.flow().goToRoot(screen)} shows a first or top-level screen. Back goes up one screen and
 * finishes the activity after the last; the stack is kept across re-creation.
 */
public abstract class AbstractActivity extends AppCompatActivity {
	protected ScreenCoordinator mCoordinator;
	private AbstractScreen<?> mPermissionRequester;

	/** Paints the views that screens mark with {@code @ColorView}. */
	public abstract CustomizerFactory getCustomizerFactory();

	/** A layout that holds a view with the id abstract_activity_screen_container. */
	@LayoutRes
	protected int getContentLayout() {
		return R.layout.abstract_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentLayout());
		mCoordinator = new ScreenCoordinator(this, findViewById(R.id.abstract_activity_screen_container), null,
				this::finish);
		if (savedInstanceState != null) {
			mCoordinator.restoreState(savedInstanceState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mCoordinator.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCoordinator.resume();
	}

	@Override
	protected void onStop() {
		mCoordinator.stop(isFinishing());
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mCoordinator.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		mCoordinator.destroy(isFinishing());
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		mCoordinator.flow().goUp();
	}

	/** Asks for the permission for the screen, which gets the answer. */
	public void requestPermission(AbstractScreen<?> screen, String permission, int requestCode) {
		mPermissionRequester = screen;
		ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AbstractScreen<?> screen = mPermissionRequester;
		mPermissionRequester = null;
		if (screen != null) {
			screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}

/*
 * Builds a dialog window around a ScreenCoordinator. The Builder gathers the first screen, its
 * arguments, styling and an optional anchor. onCreate lays out the container, sizes the window and
 * sends the coordinator to that screen. setMessageTarget must be called before the dialog is
 * shown, because the target is read in onCreate. The coordinator's finish action dismisses the
 * dialog, and onStop stops and destroys it.
 */
package com.lanvino.common.uiframework.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenCoordinator;

/**
 * Shows a screen, and the screens it goes to, in a dialog: full screen with {@link #STYLE_FULL_SCREEN}, as a popup
 * below (gravity BOTTOM) or above (TOP) an anchor view, else as a plain dialog. The last screen's goUp closes the
 * dialog and hands its bundle to the screen that showed it.
 */
public class ScreenHolderDialog extends AppCompatDialog {
	/**
	 * This is the only style value checked; any other gives an unanchored dialog only as tall as
	 * its content.
	 */
	public static final int STYLE_FULL_SCREEN = 4;

	private final Builder mBuilder;
	private AbstractScreen<?> mMessageTarget;
	private ScreenCoordinator mCoordinator;

	private ScreenHolderDialog(Builder builder) {
		super(builder.mActivity);
		mBuilder = builder;
	}

	public static Builder builder(AbstractActivity activity) {
		return new Builder(activity);
	}

	/** The screen that gets the result; set when a screen shows this dialog. */
	public void setMessageTarget(AbstractScreen<?> screen) {
		mMessageTarget = screen;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before any content is set, as window features must be.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(getContext());
		// 0 means unset, so fully transparent cannot be chosen as a colour here.
		if (mBuilder.mBackgroundColor != 0) {
			container.setBackgroundColor(mBuilder.mBackgroundColor);
		}
		Window window = getWindow();
		if (mBuilder.mAnchor == null) {
			setContentView(container);
			int height = mBuilder.mStyle == STYLE_FULL_SCREEN ? ViewGroup.LayoutParams.MATCH_PARENT
					: ViewGroup.LayoutParams.WRAP_CONTENT;
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
		} else {
			setContentView(anchored(container));
			// Cleared so only the container and arrow show beside the anchor.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		mCoordinator = new ScreenCoordinator(mBuilder.mActivity, container, mMessageTarget, this::dismiss);
		mCoordinator.flow(mBuilder.mBundle).goTo(mBuilder.mScreen);
	}

	private View anchored(FrameLayout container) {
		// Only TOP opens above; any other vertical gravity, the default BOTTOM included, opens
		// below.
		boolean above = (mBuilder.mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
		int[] location = new int[2];
		mBuilder.mAnchor.getLocationOnScreen(location);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = (above ? Gravity.BOTTOM : Gravity.TOP) | Gravity.START;
		params.x = location[0];
		// Above, the window's bottom edge is pinned at the anchor's top: anchor top 1500 on a
		// 1920-pixel display gives y 420. Below, its top edge sits at the anchor's bottom.
		params.y = above ? getContext().getResources().getDisplayMetrics().heightPixels - location[1]
				: location[1] + mBuilder.mAnchor.getHeight();
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(container);
		if (mBuilder.mArrowColor != 0) {
			// A 12 dp square turned 45 degrees is a diamond; the negative margin pulls half of it
			// over the container, leaving a point toward the anchor.
			int size = (int) (12 * getContext().getResources().getDisplayMetrics().density);
			View arrow = new View(getContext());
			arrow.setBackgroundColor(mBuilder.mArrowColor);
			arrow.setRotation(45);
			LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(size, size);
			// The window starts at the anchor's x, so this centres the arrow on the anchor: a
			// 100-pixel anchor and a 36-pixel arrow give 32.
			arrowParams.leftMargin = Math.max(0, mBuilder.mAnchor.getWidth() / 2 - size / 2);
			if (above) {
				arrowParams.topMargin = -size / 2;
				layout.addView(arrow, arrowParams);
			} else {
				arrowParams.bottomMargin = -size / 2;
				layout.addView(arrow, 0, arrowParams);
			}
		}
		return layout;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A dialog has no resume step of its own, so both happen here.
		mCoordinator.start();
		mCoordinator.resume();
	}

	@Override
	protected void onStop() {
		// Any stop counts as finishing: the screens are stopped and destroyed at once.
		mCoordinator.stop(true);
		mCoordinator.destroy(true);
		super.onStop();
	}

	public static final class Builder {
		private final AbstractActivity mActivity;
		private IScreenEnum mScreen;
		private View mAnchor;
		private int mGravity = Gravity.BOTTOM;
		private int mArrowColor;
		private int mBackgroundColor;
		private int mStyle;
		private Bundle mBundle;

		private Builder(AbstractActivity activity) {
			mActivity = activity;
		}

		public Builder screen(IScreenEnum screen) {
			mScreen = screen;
			return this;
		}

		public Builder anchorView(View anchor) {
			mAnchor = anchor;
			return this;
		}

		public Builder gravity(int gravity) {
			mGravity = gravity;
			return this;
		}

		public Builder arrowColor(int color) {
			mArrowColor = color;
			return this;
		}

		public Builder backgroundColor(int color) {
			mBackgroundColor = color;
			return this;
		}

		public Builder style(int style) {
			mStyle = style;
			return this;
		}

		/** The screen's arguments. */
		public Builder bundle(Bundle bundle) {
			mBundle = bundle;
			return this;
		}

		public ScreenHolderDialog build() {
			return new ScreenHolderDialog(this);
		}
	}
}

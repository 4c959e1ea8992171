package com.lanvino.common.permission;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/** Answers which permissions the app holds. */
public class PermissionChecker {

	private final SpecialPermissions specialPermissions;

	public PermissionChecker(Context context) {
		specialPermissions = new SpecialPermissions(context.getApplicationContext());
	}

	public SpecialPermissions getSpecialPermissions() {
		return specialPermissions;
	}

	/** Permissions granted in the system settings rather than at run time. */
	public static class SpecialPermissions {
		private final Context context;

		SpecialPermissions(Context context) {
			this.context = context;
		}

		public boolean canDrawOverlays() {
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
		}
	}
}

package com.lanvino.common.modules;

import com.lanvino.common.util.ControllersService;
import com.lanvino.voip.ui.main.MainActivity;

/**
 * Names the app's own activity and service classes for the shared code that starts them.
 */
public class ModuleClassFinder {

	public static final ModuleClassFinder instance = new ModuleClassFinder();

	public static ModuleClassFinder getInstance() {
		return instance;
	}

	public Class<?> getMainActivityClass() {
		return MainActivity.class;
	}

	/** The screen a call notification opens; there is no call screen of its own, so the launcher. */
	public Class<?> getCallActivityClass() {
		return MainActivity.class;
	}

	public Class<?> getServiceClass() {
		return ControllersService.class;
	}
}

package com.lanvino.common.uiframework.screens;

import java.io.Serializable;

/** Names a screen; kept in saved state, so an implementation is an enum. */
public interface IScreenEnum extends Serializable {
	/** The screen's class, loaded when the screen is shown. */
	Class<? extends AbstractScreen<?>> getScreenClass();
}

package com.lanvino.common.uiframework.annotations;

import com.lanvino.common.controller.settings.ESetting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The injected view of this field is painted with the colour of setting {@link #back()} through the branding
 * customizer: its background when {@link #inv()}, else its foreground. {@link #tag()} is the caller's own mark and
 * is not read.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ColorView {
	ESetting back() default ESetting.ColorBrandTint;

	boolean inv() default false;

	int tag() default 0;
}

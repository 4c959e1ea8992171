package com.lanvino.common.customelements.internal

import android.os.Bundle
import android.view.View

/** Slides views up and down. */
object AnimationUtils {
	/** Bundle flag of [animateViewUp]: hide the view (INVISIBLE) once it is up. */
	const val FLAG_MAKE_INVISIBLE_AFTER_ANIMATION = "FLAG_MAKE_INVISIBLE_AFTER_ANIMATION"
	private const val DURATION = 200L

	@JvmStatic
	fun animateViewUp(view: View, translationY: Int, args: Bundle) {
		view.animate().translationY(translationY.toFloat()).setDuration(DURATION).withEndAction {
			if (args.getBoolean(FLAG_MAKE_INVISIBLE_AFTER_ANIMATION)) view.visibility = View.INVISIBLE
		}
	}

	/** Slides the view from [fromTranslationY] back to its place. */
	@JvmStatic
	fun animateViewDown(view: View, fromTranslationY: Int) {
		view.translationY = fromTranslationY.toFloat()
		view.animate().translationY(0f).setDuration(DURATION)
	}
}

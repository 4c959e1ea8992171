/*
 * Fills a Spinner with plain strings through an ArrayAdapter that uses the platform's simple item
 * and dropdown layouts. It also supplies an open listener class with empty callbacks, so callers
 * override only the callback they need.
 */
package com.lanvino.common.customelements.internal

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

/** Fills spinners with texts and listens to their choice. */
object SpinnerUtils {
	@JvmStatic
	fun populateSpinner(spinner: Spinner, vararg items: String) {
		// The vararg arrives as an Array<String>, which ArrayAdapter takes directly.
		spinner.adapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_item, items).apply {
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		}
	}

	@JvmStatic
	fun setSpinnerListener(spinner: Spinner, listener: OnItemSelectedAdapter) {
		// Replaces any listener set earlier.
		spinner.onItemSelectedListener = listener
	}

	/** An item-selected listener with empty callbacks. */
	open class OnItemSelectedAdapter : AdapterView.OnItemSelectedListener {
		override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {}

		override fun onNothingSelected(parent: AdapterView<*>?) {}
	}
}

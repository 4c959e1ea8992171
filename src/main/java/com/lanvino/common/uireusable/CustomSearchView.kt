/*
 * Lays out a text field that takes the spare width, then a clear button and a close button, and
 * starts hidden. Each user edit cancels any pending search, then either posts a new one after the
 * interval or, with an interval of zero or less, runs it at once. Text set through setSearchString
 * is marked silent, so it never starts a search. open and close switch the visibility and tell the
 * handler; saveState and restoreState carry the open flag, the text and the clean flag.
 */
package com.lanvino.common.uireusable

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout

/**
 * A search box with clear and close buttons, hidden until opened. Each change of the text is sent to the
 * handler's searchFor, after the delayed search interval when one is set.
 */
class CustomSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
	interface EventHandler {
		fun onOpened()
		fun onClear()
		fun onClosed()
		fun searchFor(searchString: String)
	}

	private val input = EditText(context).apply { id = View.generateViewId(); setSingleLine() }
	private val handler = Handler(Looper.getMainLooper())
	/**
	 * Reads the text when it runs, not when it is posted, so a delayed search sees the latest
	 * text; with no handler set it does nothing.
	 */
	private val search = Runnable { eventHandler?.searchFor(searchString) }
	private var eventHandler: EventHandler? = null
	private var interval = 0
	private var cleanOnClose = false
	private var silent = false

	val isOpen: Boolean
		get() = visibility == View.VISIBLE

	val searchString: String
		get() = input.text.toString()

	init {
		visibility = View.GONE
		addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
		addView(ImageButton(context).apply {
			setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
			setOnClickListener { setSearchString(""); eventHandler?.onClear() }
		})
		addView(ImageButton(context).apply {
			setImageResource(android.R.drawable.ic_menu_revert)
			setOnClickListener { close() }
		})
		input.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(s: Editable?) {
				if (silent) return
				// Debounce: with an interval of 300, edits at 0 ms and 100 ms leave a single post,
				// so searchFor runs once, at 400 ms, with the second text.
				handler.removeCallbacks(search)
				if (interval > 0) handler.postDelayed(search, interval.toLong()) else search.run()
			}
		})
	}

	fun setEventHandler(handler: EventHandler) {
		eventHandler = handler
	}

	/** Sets the text without a search. */
	fun setSearchString(text: String) {
		silent = true
		input.setText(text)
		input.setSelection(text.length)
		silent = false
	}

	fun setDelayedSearchInterval(millis: Int) {
		interval = millis
	}

	/** Opens the box; [cleanSearchOnClose] empties it when it closes. */
	fun open(cleanSearchOnClose: Boolean) {
		cleanOnClose = cleanSearchOnClose
		// The clean flag is taken even when the box is already open; a second open does not call
		// onOpened again.
		if (isOpen) return
		visibility = View.VISIBLE
		input.requestFocus()
		eventHandler?.onOpened()
	}

	fun close() {
		// Drops a pending delayed search so none reaches the handler after onClosed; the clearing
		// below is silent as well.
		handler.removeCallbacks(search)
		if (cleanOnClose) setSearchString("")
		visibility = View.GONE
		eventHandler?.onClosed()
	}

	fun saveState(): Bundle? = Bundle().apply {
		putBoolean(OPEN, isOpen)
		putString(TEXT, searchString)
		putBoolean(CLEAN, cleanOnClose)
	}

	fun restoreState(state: Bundle) {
		// Neither onOpened nor searchFor is called here; a missing text becomes empty.
		setSearchString(state.getString(TEXT, ""))
		cleanOnClose = state.getBoolean(CLEAN)
		visibility = if (state.getBoolean(OPEN)) View.VISIBLE else View.GONE
	}

	private companion object {
		const val OPEN = "open"
		const val TEXT = "text"
		const val CLEAN = "clean"
	}
}

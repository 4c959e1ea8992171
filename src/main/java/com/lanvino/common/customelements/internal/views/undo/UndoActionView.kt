package com.lanvino.common.customelements.internal.views.undo

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** A bar with a message and an undo button, shown for a while; a tap on the button undoes and hides it. */
class UndoActionView(context: Context) : LinearLayout(context) {
	private val message = TextView(context).apply { setTextColor(Color.WHITE) }
	private val button = Button(context)
	private val handler = Handler(Looper.getMainLooper())
	private val hide = Runnable { visibility = View.GONE }
	private var duration = 0
	private var listener: UndoActionAdapter? = null

	init {
		setBackgroundColor(Color.DKGRAY)
		gravity = Gravity.CENTER_VERTICAL
		visibility = View.GONE
		addView(message, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
		addView(button)
		button.setOnClickListener {
			handler.removeCallbacks(hide)
			visibility = View.GONE
			listener?.onUndoClicked()
		}
	}

	fun setButtonText(text: Int) = apply { button.setText(text) }

	fun setDuration(millis: Int) = apply { duration = millis }

	fun setListener(listener: UndoActionAdapter) = apply { this.listener = listener }

	fun setMessageText(text: String) = apply { message.text = text }

	/** Shows the bar, the message on at most [maxLines] lines. */
	fun show(maxLines: Int) {
		message.maxLines = maxLines
		visibility = View.VISIBLE
		handler.removeCallbacks(hide)
		handler.postDelayed(hide, duration.toLong())
	}

	/** What a tap on undo does. */
	open class UndoActionAdapter {
		open fun onUndoClicked() {}
	}
}

/*
 * Draws the adapter's section labels as a vertical strip along the right edge and turns touches in
 * that strip into jumps to a section. The sections are read from the adapter each time, so a new
 * adapter or new sections show on the next draw or touch. The strip works only when it is visible
 * and the adapter, as a SectionIndexer, has at least one section.
 */
package com.lanvino.common.customelements.internal.views.indexer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SectionIndexer

/**
 * A list with a letter index along its right edge, taken from its adapter as SectionIndexer; touching a letter
 * scrolls to its section.
 */
class FastScrollerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
	private var indexerVisible = false
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = Color.GRAY
		textAlign = Paint.Align.CENTER
		// The size is in scaled pixels, so it follows the user's font-size setting; the strip
		// width uses density only.
		textSize = 11 * resources.displayMetrics.scaledDensity
	}
	private val stripWidth = 24 * resources.displayMetrics.density

	private val sections: Array<*>
		get() = (adapter as? SectionIndexer)?.sections ?: emptyArray<Any>()

	val alphabetStringSize: Int
		get() = sections.size

	fun setAlphabetIndexerVisibility(visible: Boolean) {
		indexerVisible = visible
		invalidate()
	}

	override fun draw(canvas: Canvas) {
		super.draw(canvas)
		val letters = sections
		if (!indexerVisible || letters.isEmpty()) return
		// Example: a height of 520 with 26 letters gives a step of 20. Letter i sits at 20i + 10,
		// moved down by half the text size to centre it roughly.
		val step = height.toFloat() / letters.size
		letters.forEachIndexed { i, letter -> canvas.drawText(letter.toString(), width - stripWidth / 2, step * i + step / 2 + paint.textSize / 2, paint) }
	}

	/**
	 * Claiming touches in the strip keeps child items from getting them, so the strip stays usable
	 * over rows.
	 */
	override fun onInterceptTouchEvent(e: MotionEvent) = inStrip(e) || super.onInterceptTouchEvent(e)

	override fun onTouchEvent(e: MotionEvent): Boolean {
		if (!inStrip(e)) return super.onTouchEvent(e)
		// inStrip returned true, so sections is not empty, and that happens only when the adapter
		// is a SectionIndexer; the cast therefore succeeds.
		val indexer = adapter as SectionIndexer
		// Example: y = 300 on a 600 px view with 26 sections gives 13. coerceIn keeps a drag past
		// either edge within 0 to 25.
		val section = (e.y / height * sections.size).toInt().coerceIn(0, sections.size - 1)
		(layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(indexer.getPositionForSection(section), 0)
		return true
	}

	private fun inStrip(e: MotionEvent) = indexerVisible && sections.isNotEmpty() && e.x >= width - stripWidth
}

/*
 * Base of every call log row: a subclass binds one model type and overrides the flags that the
 * adapter reads for clicks, long clicks and dividers.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.support.v7.widget.RecyclerView
import android.view.View

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring

/** A row of a call log list; the adapter applies [isClickable], [isLongClickable] and [hasDivider]. */
abstract class CallLogViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    open val isClickable: Boolean get() = true
    open val isLongClickable: Boolean get() = true
    open fun hasDivider(): Boolean = true

    /**
     * Decoded once, when the holder is built, so later changes to the tint setting do not reach
     * holders that already exist.
     */
    protected val brandColor: Int = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorBrandTint))

    abstract fun bind(model: T, clickHandler: CallLogListClickHandler)
}

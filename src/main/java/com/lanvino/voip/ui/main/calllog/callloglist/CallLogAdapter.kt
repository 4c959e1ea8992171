/*
 * Recycler adapter for call log rows. Each item's class picks the GROUP or CONTENT view type, and
 * each assignment to items redraws the whole list. Only group holders receive the optional context
 * menu listener. Each bind copies click flags from the holder, then hands the item and click
 * handler to it.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.ContextMenu
import android.view.View
import android.view.ViewGroup

import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogGroupItem
import com.lanvino.voip.ui.main.calllog.CallLogItemModel

/** The rows of a call log list: groups, each followed by its calls when expanded. */
class CallLogAdapter(
    private val clickHandler: CallLogListClickHandler,
    private val menuListener: ((menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?, adapterPosition: Int) -> Any?)?
) : RecyclerView.Adapter<CallLogViewHolder<*>>() {

    var items: List<CallLogItemModel> = emptyList()
        set(value) {
            field = value
            // A full refresh, so click positions always index the newly assigned list.
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    /**
     * Any item that isn't a group, such as a CallLogContentItem, gets the content layout.
     */
    override fun getItemViewType(position: Int) = if (items[position] is CallLogGroupItem) GROUP else CONTENT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallLogViewHolder<*> =
        if (viewType == GROUP) GroupViewHolder(parent.inflateForRecycler(R.layout.calllog_list_item_group), menuListener)
        else ContentViewHolder(parent.inflateForRecycler(R.layout.calllog_list_item_content))

    /**
     * The cast holds because onCreateViewHolder builds each holder type for the matching item
     * class chosen in getItemViewType.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: CallLogViewHolder<*>, position: Int) {
        holder.itemView.isClickable = holder.isClickable
        holder.itemView.isLongClickable = holder.isLongClickable
        (holder as CallLogViewHolder<CallLogItemModel>).bind(items[position], clickHandler)
    }

    /** A one-pixel gap under each row whose holder has a divider. */
    object Divider : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val holder = parent.getChildViewHolder(view) as? CallLogViewHolder<*>
            // The gap is one raw pixel, not dp; a holder of another type, or none, gets no gap.
            outRect.set(0, 0, 0, if (holder?.hasDivider() == true) 1 else 0)
        }
    }

    private companion object {
        const val GROUP = 0
        const val CONTENT = 1
    }
}

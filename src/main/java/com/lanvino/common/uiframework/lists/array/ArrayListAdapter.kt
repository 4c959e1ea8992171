/*
 * Binds a fixed list of ArrayListItems to the platform's two-line row layout and forwards row
 * clicks, with the view and position, to at most one listener.
 */
package com.lanvino.common.uiframework.lists.array

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler

/** Shows [items] as two-line rows. */
class ArrayListAdapter(private val items: List<ArrayListItem>) : RecyclerView.Adapter<ArrayListAdapter.Holder>() {
	private var listener: OnRecyclerItemClickListener? = null

	fun setOnItemClickListener(listener: OnRecyclerItemClickListener) {
		this.listener = listener
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(parent.inflateForRecycler(android.R.layout.simple_list_item_2))

	override fun getItemCount() = items.size

	override fun onBindViewHolder(holder: Holder, position: Int) {
		holder.itemView.findViewById<TextView>(android.R.id.text1)!!.text = items[position].primaryText
		holder.itemView.findViewById<TextView>(android.R.id.text2)!!.text = items[position].secondaryText
		// adapterPosition is read at click time, so it follows moves since binding, and it can be
		// NO_POSITION (-1) while the row is being removed.
		holder.itemView.setOnClickListener { listener?.onItemClick(it, holder.adapterPosition) }
	}

	class Holder(view: View) : RecyclerView.ViewHolder(view)
}

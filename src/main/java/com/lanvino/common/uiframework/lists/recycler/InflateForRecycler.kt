package com.lanvino.common.uiframework.lists.recycler

import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** Inflates an item layout for a RecyclerView: laid out by [ViewGroup] but not attached to it. */
fun ViewGroup.inflateForRecycler(@LayoutRes layout: Int): View =
    LayoutInflater.from(context).inflate(layout, this, false)

@JvmName("inflateForRecyclerIn")
fun inflateForRecycler(parent: ViewGroup, @LayoutRes layout: Int): View = parent.inflateForRecycler(layout)

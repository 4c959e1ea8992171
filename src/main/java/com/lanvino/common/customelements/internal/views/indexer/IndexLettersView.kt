package com.lanvino.common.customelements.internal.views.indexer

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** A view showing index letters beside a list. */
class IndexLettersView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)

package com.lanvino.common.uiframework.coloring

import android.graphics.Color

object Coloring {

    /** Decodes a colour setting such as `#RRGGBB` or `#AARRGGBB`. */
    @JvmStatic
    fun decodeColor(color: String): Int = Color.parseColor(color)
}

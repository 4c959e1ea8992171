package com.lanvino.voip.ui.shared.helpers

import android.view.View

/** Shows the view, or hides it (GONE). */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

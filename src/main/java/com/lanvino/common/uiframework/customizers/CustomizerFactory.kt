package com.lanvino.common.uiframework.customizers

import android.graphics.Color
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/** Builds the customizers that paint views in the branding colours of [settings] (colour strings like "#RRGGBB"). */
class CustomizerFactory(private val settings: ISettingsReader<ESetting>) {

    /** A customizer for views of [viewClass] in the colour of [colorKey]; [inverse] paints the background. */
    @JvmOverloads
    fun getCustomizer(viewClass: Class<out View>, colorKey: ESetting = ESetting.ColorBrandTint,
                      inverse: Boolean = false) =
            ViewCustomizer(viewClass, Color.parseColor(settings.getStr(colorKey)), inverse)
}

/**
 * Paints its target: a tab bar gets the colour on its indicator and selected tab; otherwise the background when
 * inverse (a text then turns white), else a text's colour or the background.
 */
class ViewCustomizer internal constructor(private val viewClass: Class<out View>, private val color: Int,
                                          private val inverse: Boolean) {
    private var target: View? = null

    fun setTarget(view: View) {
        target = view
    }

    fun applyChanges() {
        val view = target ?: return
        when {
            TabLayout::class.java.isAssignableFrom(viewClass) -> (view as TabLayout).run {
                setSelectedTabIndicatorColor(color)
                setTabTextColors(tabTextColors?.defaultColor ?: Color.GRAY, color)
            }
            inverse -> {
                view.setBackgroundColor(color)
                (view as? TextView)?.setTextColor(Color.WHITE)
            }
            TextView::class.java.isAssignableFrom(viewClass) -> (view as TextView).setTextColor(color)
            else -> view.setBackgroundColor(color)
        }
    }
}

package com.lanvino.common.controller.settings.core

import com.lanvino.common.controller.settings.ESetting

/** Told of changed settings; gets only the keys it was attached for. */
interface ISettingsObserver {
    fun onSettingsChanged(changedSettings: Set<@JvmSuppressWildcards ESetting>)
}

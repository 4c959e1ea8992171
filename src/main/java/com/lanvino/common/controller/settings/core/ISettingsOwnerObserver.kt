package com.lanvino.common.controller.settings.core

/** Told when [Settings.owner] changes. */
interface ISettingsOwnerObserver {
    fun onOwnerChanged()
}

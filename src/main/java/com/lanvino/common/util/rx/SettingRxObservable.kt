/*
 * Turns one setting into an Rx stream. A behavior subject is seeded with the setting's current
 * value and fed by a settings observer registered for that key only. The subclasses below differ
 * only in the reader they pass: Boolean, Int or String.
 */
package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** One setting as a stream: [observable] emits the current value, then the value after each change. */
open class SettingRxObservable<T : Any>(settings: Settings, key: ESetting, read: (ESetting) -> T) {

    /**
     * read runs once here for the seed, then again on every change notification for the key.
     */
    private val subject = BehaviorSubject.createDefault(read(key))
    /**
     * The serialized view keeps onNext calls from different threads from overlapping.
     */
    private val serialized = subject.toSerialized()

    /**
     * Kept in a field so the observer lives as long as this object, since it is registered through
     * attachWeakObserver.
     */
    private val observer = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) = serialized.onNext(read(key))
    }

    init {
        settings.attachWeakObserver(observer, setOf(key))
    }

    val observable: Observable<T> = subject.hide()
}

class BoolSettingRxObservable(settings: Settings, key: ESetting) : SettingRxObservable<Boolean>(settings, key, settings::getBool)

class IntSettingRxObservable(settings: Settings, key: ESetting) : SettingRxObservable<Int>(settings, key, settings::getInt)

class StringSettingRxObservable(settings: Settings, key: ESetting) : SettingRxObservable<String>(settings, key, settings::getStr)

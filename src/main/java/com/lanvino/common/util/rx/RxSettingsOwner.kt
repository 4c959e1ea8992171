package com.lanvino.common.util.rx

import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The settings owner as a stream; a null owner is "". */
class RxSettingsOwner(private val settings: Settings) {

    private val subject = BehaviorSubject.createDefault(settings.owner ?: "")
    private val serialized = subject.toSerialized()

    private val observer = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() = serialized.onNext(settings.owner ?: "")
    }

    init {
        settings.attachWeakOwnerObserver(observer)
    }

    /** Replays the current owner to each subscriber, then emits each new one. */
    val behaviorObservable: Observable<String> = subject.hide()
}

package com.lanvino.common.uiframework.helpers

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Emits while the quick-response choice for an incoming call is shown. */
object QuickRensponseActive {

    private val subject = PublishSubject.create<Any>().toSerialized()

    val observable: Observable<Any>
        get() = subject
}

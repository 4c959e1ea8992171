package com.lanvino.common.controller

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Tells when the controllers are ready; late subscribers still hear it. */
object ControllerObservable {

    private val ready = BehaviorSubject.create<Any>().toSerialized()

    @JvmStatic
    fun getObservable(): Observable<Any> = ready.take(1)

    /** Called once the controllers are built. */
    @JvmStatic
    fun notifyControllersReady() = ready.onNext(Unit)
}

package com.lanvino.common.sdkwrapper

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The SIP stack once the service has started it; a subscriber gets the current one at once. */
object SipStackManagerInstanceObservable {

    private val subject = BehaviorSubject.create<SipStackManager>().toSerialized()

    @JvmStatic
    fun getObservable(): Observable<SipStackManager> = subject

    @JvmStatic
    fun publish(manager: SipStackManager) = subject.onNext(manager)
}

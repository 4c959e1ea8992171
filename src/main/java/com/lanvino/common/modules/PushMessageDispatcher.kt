package com.lanvino.common.modules

import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Hands each accepted push message, as a Bundle, to whoever observes [observable]. */
object PushMessageDispatcher {

	private val subject = PublishSubject.create<Bundle>().toSerialized()

	val observable: Observable<Bundle> = subject

	fun dispatch(message: Bundle) = subject.onNext(message)
}

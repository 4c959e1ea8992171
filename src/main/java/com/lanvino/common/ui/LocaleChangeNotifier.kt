/*
 * Signals locale changes to IObserver listeners and to RxJava subscribers through one
 * notifyLocaleChanged call.
 */
package com.lanvino.common.ui

import com.lanvino.common.util.SyncObservableDelegate

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object LocaleChangeNotifier {
    private val mObservers = SyncObservableDelegate<IObserver>()
    /**
     * Emits payload-less events, and the serialized wrapper orders concurrent emissions.
     */
    private val mSubject = PublishSubject.create<Any>().toSerialized()

    interface IObserver {
        fun accept()
    }

    fun notifyLocaleChanged() {
        mObservers.notifyObservers { observer -> observer.accept() }
        // A fresh Any serves as the event because RxJava 2 rejects null items.
        mSubject.onNext(Any())
    }

    val observable: SyncObservableDelegate<IObserver>
        get() = mObservers

    val rxObservable: Observable<Any>
        get() = mSubject
}

/*
 * Broadcasts device configuration changes two ways: to registered IObserver listeners and to
 * RxJava subscribers. Both are fed by one notify call.
 */
package com.lanvino.common.ui

import android.content.res.Configuration

import com.lanvino.common.util.SyncObservableDelegate

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Interested parties can use this to listen for configuration changes.
 */
object ConfigurationChangeNotifier {
    private val mObservers = SyncObservableDelegate<IObserver>()
    /**
     * The serialized wrapper keeps onNext calls from overlapping when notify runs on several
     * threads. As a PublishSubject, it replays nothing to late subscribers.
     */
    private val mSubject = PublishSubject.create<Configuration>().toSerialized()

    interface IObserver {
        fun accept(newConfig: Configuration)
    }

    fun notify(newConfig: Configuration) {
        // Listener callbacks run first, on the caller's thread, and only then do Rx subscribers
        // get the same configuration.
        mObservers.notifyObservers { observer -> observer.accept(newConfig) }
        mSubject.onNext(newConfig)
    }

    val observable: SyncObservableDelegate<IObserver>
        get() = mObservers

    val rxObservable: Observable<Configuration>
        get() = mSubject
}

/*
 * Relays each connectivity event passed to notifyNewValue to current subscribers of getObservable;
 * the subject keeps no past value, so late subscribers miss earlier events.
 */
package com.lanvino.common.network

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object ConnectivityObservable {

    private val mPublishSubject: Subject<ConnectivityEvent> = PublishSubject.create<ConnectivityEvent>().toSerialized()

    @JvmStatic
    fun getObservable(): Observable<ConnectivityEvent> = mPublishSubject

    @JvmStatic
    fun notifyNewValue(connectivityEvent: ConnectivityEvent) = mPublishSubject.onNext(connectivityEvent)
}

package com.lanvino.common.util

/** Observers attached weakly: an observer that nothing else holds is dropped. */
interface IObservable<T> {
    fun attachWeakObserver(observer: T)
    fun detachObserver(observer: T)
}

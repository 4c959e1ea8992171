package com.lanvino.common.util

import java.lang.ref.WeakReference

/**
 * Keeps weakly held observers and notifies them synchronously, on the caller's thread, in the
 * order they were attached. Attaching twice keeps one entry.
 */
class SyncObservableDelegate<T> : IObservable<T> {

    private val observers = mutableListOf<WeakReference<T>>()

    @Synchronized
    override fun attachWeakObserver(observer: T) {
        observers.removeAll { it.get() == null }
        if (observers.none { it.get() === observer }) {
            observers.add(WeakReference(observer))
        }
    }

    @Synchronized
    override fun detachObserver(observer: T) {
        observers.removeAll { it.get() == null || it.get() === observer }
    }

    fun notifyObservers(action: INotificationAction<T>) {
        // a snapshot, so an observer may attach or detach while being notified
        val snapshot = synchronized(this) { observers.mapNotNull { it.get() } }
        snapshot.forEach { action.execute(it) }
    }
}

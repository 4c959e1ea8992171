package com.lanvino.common.util

/** What to tell one observer; run by [SyncObservableDelegate.notifyObservers] for each of them. */
fun interface INotificationAction<T> {
    fun execute(observer: T)
}

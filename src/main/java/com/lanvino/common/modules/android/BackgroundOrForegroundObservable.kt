package com.lanvino.common.modules.android

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Whether the user sees the app: FOREGROUND while one of its activities is started and the screen
 * is on. Fed by [BackgroundForegroundScreenOffReceiver].
 */
object BackgroundOrForegroundObservable {

    private val changes = PublishSubject.create<BackgroundOrForegroundState>().toSerialized()

    @Volatile
    var currentState = BackgroundOrForegroundState.BACKGROUND
        private set

    /** Each change of state, from when one subscribes. */
    fun getObservable(): Observable<BackgroundOrForegroundState> = changes

    @Synchronized
    internal fun update(state: BackgroundOrForegroundState) {
        if (state == currentState) return
        currentState = state
        changes.onNext(state)
    }
}

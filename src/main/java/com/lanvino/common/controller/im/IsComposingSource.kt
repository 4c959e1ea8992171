/*
 * Tracks whether someone is typing in each conversation and publishes each change as an Event on
 * observable. Each true report restarts a 20-second timer that later reports false for that
 * conversation, so the typing state clears when updates stop.
 */
package com.lanvino.common.controller.im

import android.util.Log

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit

class IsComposingSource {

	data class Event (val conversationId :Long, val isComposing :Boolean)

	/**
	 * Serialized so that onNext calls from caller threads and from the computation-scheduler timer
	 * cannot overlap.
	 */
	internal val subject :Subject<Event> = PublishSubject.create<Event>().toSerialized()

	val observable :Observable<Event> = subject

	companion object {
		const val TAG :String = "IsComposingSource"
	}

	@Synchronized
	fun setIsComposing(conversationId :Long, isComposing :Boolean) {

		// Keeps one Holder per conversation. It is created on the first report and stays in the
		// map afterwards.
		val holder :Holder = holders[conversationId]
				?: Holder().also { holders[conversationId] = it }

		holder.setIsComposing(conversationId, isComposing)
		subject.onNext(Event(conversationId, isComposing))
	}

	private val holders = mutableMapOf<Long, Holder>()

	// Ends the composing state of a conversation when no update arrives within 20 seconds
	private inner class Holder {
		private var delayedTypingDisposable :Disposable? = null

		fun setIsComposing(conversationId :Long, isComposing :Boolean) {

			// Disposing first stops an older timer from firing after a false report or after a
			// newer true report.
			delayedTypingDisposable?.dispose()
			if (isComposing)
				delayedTypingDisposable = Observable.timer(20, TimeUnit.SECONDS, Schedulers.computation())
				.subscribe({ this@IsComposingSource.setIsComposing(conversationId, false) },
						{ t -> Log.e(TAG, Log.getStackTraceString(t)) })
		}
	}
}

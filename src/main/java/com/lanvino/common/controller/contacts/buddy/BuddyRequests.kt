package com.lanvino.common.controller.contacts.buddy

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** PLACEHOLDER until the IM data branch lands its BuddyRequests: the pending subscription requests. */
class BuddyRequests {
	val changes: Observable<Any> = PublishSubject.create()

	fun getAllRequests(): List<Buddy> = emptyList()

	fun accept(imAddress: String) {}

	fun decline(imAddress: String) {}

	fun acceptAll() {}

	fun declineAll() {}
}

package com.lanvino.common.controller.presence

/** Finds a list row's presence: the icon and note for a row's unique identifier, either null when unknown. */
interface IPresenceMatcher {
	fun getPresenceResources(id: String): Pair<Int?, String?>
}

/*
 * Receives both request counts together in one call.
 */
package com.lanvino.common.controller.presence

interface IBuddyRequestNumberObserver {
	fun onBuddyRequestNumberChanged(numberOfRequests: Int, presenceRequests: Int)
}

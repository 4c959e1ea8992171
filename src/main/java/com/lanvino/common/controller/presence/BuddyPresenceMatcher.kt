/*
 * Maps a buddy, found by IM address, to an online or offline icon plus its presence note. The
 * contact and favorite matchers reuse the same mapping.
 */
package com.lanvino.common.controller.presence

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy

/** A buddy's presence, by its IM address. */
class BuddyPresenceMatcher(private val context: Context, private val buddies: Buddies) : IPresenceMatcher {
	override fun getPresenceResources(id: String) = presenceOf(buddies.find(id))

	companion object {
		fun presenceOf(buddy: Buddy?): Pair<Int?, String?> = when {
			// No buddy gives both parts null, as the interface asks for an unknown presence.
			buddy == null -> Pair(null, null)
			buddy.isOnline -> Pair(R.drawable.presence_online, buddy.presenceNote)
			else -> Pair(R.drawable.presence_offline, buddy.presenceNote)
		}
	}
}

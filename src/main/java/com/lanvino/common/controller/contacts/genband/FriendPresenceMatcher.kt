package com.lanvino.common.controller.contacts.genband

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.presence.IPresenceMatcher

/** A Genband friend's presence as the address book gave it, by the friend's id. */
class FriendPresenceMatcher(private val context: Context, private val module: GenbandContactModule?) : IPresenceMatcher {
	override fun getPresenceResources(id: String): Pair<Int?, String?> = when (module?.isOnline(id)) {
		null -> Pair(null, null)
		true -> Pair(R.drawable.presence_online, null)
		false -> Pair(R.drawable.presence_offline, null)
	}
}

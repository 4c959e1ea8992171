package com.lanvino.common.controller.contacts.genband

import android.content.Context
import com.lanvino.common.controller.presence.IPresenceMatcher

/** A Genband friend's presence; the module reports none yet. */
class FriendPresenceMatcher(private val context: Context, private val module: GenbandContactModule?) : IPresenceMatcher {
	override fun getPresenceResources(id: String): Pair<Int?, String?> = Pair(null, null)
}

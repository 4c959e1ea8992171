package com.lanvino.common.controller.presence

import android.content.Context
import com.lanvino.common.controller.contacts.buddy.SipBuddies

/** A favorite's presence as a SIP buddy, by its contact id. */
class FavoritePresenceMatcher(private val context: Context, private val sipBuddies: SipBuddies) : IPresenceMatcher {
	override fun getPresenceResources(id: String) = BuddyPresenceMatcher.presenceOf(id.toLongOrNull()?.let { sipBuddies.findForContact(it) })
}

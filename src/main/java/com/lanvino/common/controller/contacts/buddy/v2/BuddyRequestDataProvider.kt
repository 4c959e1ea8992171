/*
 * Shows each pending buddy request as an offline XmppBuddy named by its bare address. It reloads
 * whenever BuddyRequests reports a new count.
 */
package com.lanvino.common.controller.contacts.buddy.v2

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.uireusable.dataprovider.AbstractPersonDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import android.os.Handler
import android.os.Looper
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver

/** The pending buddy requests; reloads when they change. */
class BuddyRequestDataProvider(private val buddyRequests: BuddyRequests) : AbstractPersonDataProvider(), IBuddyRequestNumberObserver {
	private val mainThread = Handler(Looper.getMainLooper())

	init {
		buddyRequests.getBuddyRequestNumberObservable().attachWeakObserver(this)
	}

	override fun onBuddyRequestNumberChanged(numberOfRequests: Int, presenceRequests: Int) {
		// The count can arrive on whichever thread changed the requests, so the reload is posted
		// to the main looper.
		mainThread.post { reload() }
	}

	/** Each request as the buddy asking, named by its address. */
	override fun provideFullDataSet(): List<IPersonListItem> = buddyRequests.getRequests().map { XmppBuddy(it, it.jid.toString()) }

	override fun getErrorDataString() = R.string.tNoBuddyRequests
}

package com.lanvino.common.controller.contacts.buddy.v2

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.uireusable.dataprovider.AbstractPersonDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.CrashInDebug
import io.reactivex.android.schedulers.AndroidSchedulers

/** The pending buddy requests; reloads when they change. */
class BuddyRequestDataProvider(private val buddyRequests: BuddyRequests) : AbstractPersonDataProvider() {

	init {
		buddyRequests.changes.observeOn(AndroidSchedulers.mainThread()).subscribe({ reload() }, { CrashInDebug.with(TAG, it) })
	}

	override fun provideFullDataSet(): List<IPersonListItem> = buddyRequests.getAllRequests()

	override fun getErrorDataString() = R.string.tNoBuddyRequests

	private companion object {
		const val TAG = "BuddyRequestDataProvider"
	}
}

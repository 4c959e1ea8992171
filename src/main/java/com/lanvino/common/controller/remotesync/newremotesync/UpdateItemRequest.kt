/*
 * Describes one item update for remote sync, sent with SipRemoteSync.updateItem. compareTo ranks
 * it by the other request's type and read/deleted flags.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.SipRemoteSync

data class UpdateItemRequest(val serverId: Long, val isRead: Boolean, val isDeleted: Boolean, val state: Int,
							 val clientId: String = "", val callDuration: Int = 0): SyncRequestNew(), Comparable<SyncRequestNew> {

	override fun send(sync: SipRemoteSync): Long {
		return sync.updateItem(serverId, clientId, isRead, isDeleted, state)
	}

	/**
	 * Two item updates never compare equal. Example: this.isDeleted true and other.isRead true
	 * gives -1; any other flag mix gives 1.
	 */
	override fun compareTo(other: SyncRequestNew): Int {
		return when (other) {
			is SetAccountsRequest, is SyncItemRequest -> -1
			is UpdateItemRequest                      -> {
				if (other.isRead && isDeleted) {
					return -1
				}
				1
			}
			else                                      -> 1
		}
	}
}

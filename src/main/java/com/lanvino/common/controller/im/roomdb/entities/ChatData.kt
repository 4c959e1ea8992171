package com.lanvino.common.controller.im.roomdb.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.v2.Jid

/**
 * A one-to-one or group conversation of account [accountId] (user@domain). [remoteAddress] is the
 * buddy key of its first participant, the key chats are looked up by.
 */
@Entity(tableName = "chats")
data class ChatData(
	@PrimaryKey(autoGenerate = true)
	var id: Long,
	var type: ChatType,
	var participants: HashSet<Jid>,
	var accountId: String,
	var modTime: Long,
	var name: String
) {
	var remoteAddress: String = BuddyKeyUtils.getNewBuddyKey(ImpsUtils.getAccountTypeFromConversationType(type.typeId), accountId,
		participants.firstOrNull()?.userAtDomain ?: "")
	var syncMe: Boolean = true
	var deleted: Boolean = false

	val isSmsType: Boolean
		get() = type == ChatType.SMS_API
}

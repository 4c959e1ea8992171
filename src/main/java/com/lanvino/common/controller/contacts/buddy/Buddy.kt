package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.uireusable.datatypes.ICommunityIcon
import com.lanvino.common.uireusable.datatypes.IPersonListItem

/** A buddy of an IM account: its address, name and presence. */
abstract class Buddy : IPersonListItem, ICommunityIcon {
	abstract val imAddress: String
	/** The nickname of the account the buddy belongs to. */
	abstract val accountNickname: String
	open val isOnline: Boolean get() = false
	open val presenceNote: String get() = ""

	override val firstName get() = displayName
	override val lastName get() = ""
	override val uniqueIdentifier get() = imAddress

	open fun hasCommunityIcon() = false
}

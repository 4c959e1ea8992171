/*
 * Immutable device contact that ContactsApi builds up row by row through copy, with empty names
 * and lists until rows fill them.
 */
package com.lanvino.common.controller.contacts.local

import android.provider.ContactsContract.CommonDataKinds.Phone

/** A device contact as read from the platform's contacts provider. */
data class Contact(
		val id: Long,
		val rawId: Long,
		val firstName: String = "",
		val lastName: String = "",
		val displayName: String? = null,
		val phones: List<PhoneNumber> = emptyList(),
		val softphones: List<PhoneNumber> = emptyList(),
		val sipAddress: String? = null,
		val ringToneUri: String = "") {

	/**
	 * type holds a Phone.TYPE_* value, mobile unless given.
	 */
	data class PhoneNumber(val number: String, val type: Int = Phone.TYPE_MOBILE)
}

package com.lanvino.common.controller.contacts

/** How a contact's names are shown (setting ContactDisplayOrder). */
enum class ContactNamesArrangement(val rawValue: Int) {
	FirstNameThenLastName(0),
	LastNameThenFirstName(1);

	companion object {
		@JvmStatic
		fun fromRawIntValue(value: Int) = values().firstOrNull { it.rawValue == value } ?: FirstNameThenLastName
	}
}

package com.lanvino.common.controller.contacts

/** Which name contacts are sorted by (setting ContactSortOrder). */
enum class ContactsSortBy(val rawValue: Int) {
	FirstName(0),
	LastName(1);

	companion object {
		@JvmStatic
		fun fromRawIntValue(value: Int) = values().firstOrNull { it.rawValue == value } ?: FirstName
	}
}

package com.lanvino.common.controller.contacts.buddy

/** Orders buddies by name, case ignored, then by address. */
class BuddyComparator : Comparator<Buddy> {
	override fun compare(a: Buddy, b: Buddy) =
			compareBy<Buddy, String>(String.CASE_INSENSITIVE_ORDER) { it.displayName }.thenBy { it.imAddress }.compare(a, b)
}

package com.lanvino.common.util.im

/** The parties of a chat; [toString] and the String constructor give and read the stored form. */
class ParticipantsSet() : LinkedHashSet<Participant>() {

	constructor(participants: Collection<Participant>) : this() {
		addAll(participants)
	}

	/** Reads the [toString] form: buddy keys separated by [SEPARATOR]. */
	constructor(stored: String) : this() {
		stored.split(SEPARATOR).filter { it.isNotEmpty() }.forEach { add(Participant(it)) }
	}

	val first: Participant?
		get() = firstOrNull()

	fun containsRemoteAddress(remoteAddress: String) = any { it.remoteAddress == remoteAddress }

	override fun toString() = joinToString(SEPARATOR) { it.buddyKey }

	companion object {
		const val SEPARATOR = ","
	}
}

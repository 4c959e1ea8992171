/*
 * Checks address parsing: the domain is lowercased, the resource is kept only in the full form and
 * counts for equality, a bare domain is valid, and malformed input yields InvalidJid. It also
 * checks buddy keys and ParticipantsSet's string round trip.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.xmpp.BareJid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JidTest {

	@Test
	fun addressesAreBareFullOrInvalid() {
		val full = Jid.fromString("bob@Host.org/phone")
		assertEquals("bob@host.org", full.userAtDomain)
		assertEquals("bob@host.org/phone", full.getFullJid())
		assertEquals(Jid.fromString("bob@host.org/phone"), full)
		assertTrue(Jid.fromString("bob@host.org") != full)
		// A domain alone is valid, and its userAtDomain is just the domain.
		assertEquals("conference.host.org", Jid.fromString("conference.host.org").userAtDomain)
		// Empty, no local part, no domain, two @ and a space are each rejected; the input is the
		// assertion message, so a failure names it.
		listOf("", "@host", "bob@", "a@b@c", "bob @host").forEach { assertTrue(it, Jid.fromString(it) is InvalidJid) }
		assertEquals(BareJid("bob", "host.org"), BareJid.from("bob@host.org/phone"))
		// Unlike Jid, BareJid.from gives null when there is no local part.
		assertNull(BareJid.from("host.org"))
	}

	@Test
	fun buddyKeysAndParticipantSetsKeepAccountAndAddress() {
		// The account carries a port, yet it equals a key built from "me@host", and the account
		// read back has no port.
		val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, "me@host:5222", "bob@host")
		assertEquals(key, Participant("bob@host", Participant.EParticipantType.XMPP, "me@host").buddyKey)
		assertEquals("bob@host", BuddyKeyUtils.getImAdressFromNewBuddyKey(key))
		assertEquals("me@host", BuddyKeyUtils.getAccountFromNewBuddyKey(key))
		assertEquals("bob", ImpsUtils.removeDomainFromAddress("bob@host"))
		// There is no port here, so the address comes back unchanged.
		assertEquals("sip:7@host", ImpsUtils.removePortFromDomain("sip:7@host"))

		val set = ParticipantsSet(listOf(Participant(key), Participant("carol@host", Participant.EParticipantType.XMPP, "me@host")))
		assertEquals(set, ParticipantsSet(set.toString()))
		assertTrue(ParticipantsSet(set.toString()).containsRemoteAddress("carol@host"))
		// An empty string gives an empty set.
		assertEquals(0, ParticipantsSet("").size)
	}
}

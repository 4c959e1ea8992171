/*
 * Unit tests of the call log helpers that strip a port from the remote domain, compare two
 * parties, and choose the number and name shown for contacts.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.call

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CallLogExtensionsTest {

    @Test
    fun remoteDomainLosesOnlyAPort() {
        assertEquals("host", call("1", 0, domain = "host:5060").remoteDomainWithoutPort())
        assertEquals("host", call("1", 0, domain = "host").remoteDomainWithoutPort())
        // A bracketed IPv6 host keeps its brackets; only the port after the closing bracket is
        // dropped.
        assertEquals("[::1]", call("1", 0, domain = "[::1]:5060").remoteDomainWithoutPort())
        assertEquals("[::1]", call("1", 0, domain = "[::1]").remoteDomainWithoutPort())
        assertEquals("", call("1", 0, domain = "").remoteDomainWithoutPort())
    }

    @Test
    fun sameNumberAtTheSameDomainIsTheSameParty() {
        // Domains are compared without their port and regardless of case.
        assertTrue(compareNumber(call("100", 0, domain = "Host:5060"), call("100", 1, domain = "host")))
        assertFalse(compareNumber(call("100", 0), call("101", 1)))
        assertFalse(compareNumber(call("100", 0, domain = "a"), call("100", 1, domain = "b")))
    }

    @Test
    fun callBackAddressAndDisplayName() {
        // When the remote domain without its port equals the account domain, or is empty, only the
        // number is returned; otherwise the result is number@host, without the port.
        assertEquals("100", getNumberForContacts(call("100", 0, domain = "host:5060", accountDomain = "host")))
        assertEquals("100", getNumberForContacts(call("100", 0, domain = "")))
        assertEquals("100@far", getNumberForContacts(call("100", 0, domain = "far:5061", accountDomain = "host")))
        assertEquals("100", getContactDisplayName(call("100", 0)))
        // A non-empty remote name takes the place of the number.
        assertEquals("Ann", getContactDisplayName(call("100", 0).copy(remoteName = "Ann")))
    }
}

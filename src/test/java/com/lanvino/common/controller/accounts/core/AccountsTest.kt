/*
 * Robolectric tests of Accounts with an AccountsRx built over the same instance. The first test
 * makes adds, an update, a temporary add and a removal. It then checks what each AccountsRx stream
 * emitted and what a fresh Accounts reads back from storage. The second test looks one SIP account
 * up by user@domain filter, by string and by predicate, and checks that type filters exclude it.
 */
package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.AccountsRx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    private val context = RuntimeEnvironment.getApplication()

    private val accounts = Accounts(context)
    private val rx = AccountsRx(accounts)

    @Test
    fun changesReachAccountsRxAndAreKept() {
        // The test observers subscribe before any change, so every emission below is recorded.
        val added = rx.addedAccountsObservable.test()
        val updated = rx.updatedAccountsObservable.test()
        val removed = rx.removedAccountsObservable.test()
        val primary = rx.primaryAccountObservable.test()

        val xmpp = accounts.addAccount(EAccountType.Xmpp, mapOf(EAccountSetting.UserName to "bob", EAccountSetting.Domain to "chat.test"))
        val sip = accounts.addAccount(EAccountType.Sip, mapOf(EAccountSetting.UserName to "alice", EAccountSetting.Domain to "sip.test"))
        // Domain is given the value it already has, so the updated stream reports only VMNumber
        // and NewVMCount, in that order.
        accounts.updateAccount(sip, mapOf(EAccountSetting.VMNumber to "*98", EAccountSetting.Domain to "sip.test", EAccountSetting.NewVMCount to 2))
        accounts.addAccount(EAccountType.Sip, mapOf(EAccountSetting.UserName to "tmp"), temporary = true)
        accounts.removeAccount(xmpp)

        // Three adds are counted: XMPP, SIP and the temporary SIP account.
        added.assertValueCount(3)
        updated.assertValues(AccountsRx.UpdateInfo(sip, EAccountSetting.VMNumber), AccountsRx.UpdateInfo(sip, EAccountSetting.NewVMCount))
        removed.assertValues(xmpp)
        // The primary stream emits exactly once, with the SIP account.
        assertSame(sip, primary.values().single().value)

        // a new instance reads what was stored, without the temporary account
        val reloaded = Accounts(context).accounts.single()
        assertEquals(sip.id, reloaded.id)
        assertEquals(2, reloaded.getInt(EAccountSetting.NewVMCount))
        assertEquals("alice@sip.test", reloaded.identifier)
    }

    @Test
    fun userAtDomainFilterIgnoresThePortAndTheOtherTypes() {
        // The stored domain keeps its port, host:5060.
        val sip = accounts.addAccount(EAccountType.Sip, mapOf(EAccountSetting.UserName to "alice", EAccountSetting.Domain to "host:5060"))

        assertSame(sip, accounts.getAccount(AccountsFilter.USER_AT_DOMAIN("alice@host:5060", EAccountType.Sip)))
        // The plain string omits the port and still finds the account, so the port is ignored in
        // the match.
        assertSame(sip, accounts.getAccount("alice@host"))
        assertSame(sip, accounts.getAccount { it.id == sip.id })
        // The same user@domain with the Xmpp type matches nothing.
        assertNull(accounts.getAccount(AccountsFilter.USER_AT_DOMAIN("alice@host", EAccountType.Xmpp)))
        assertTrue(accounts.getAccounts(accountsFilter = AccountsFilter.XMPP).isEmpty())
    }
}

/*
 * Robolectric tests of RegistrationManager against the test Registrar, which holds the SIP and
 * XMPP users that may sign in. Adding or updating an account starts registration. Account states
 * reach a blocking queue through an IAccountsStateObserver, and SIP channel states reach an
 * AccountRegistrationStateTracker stream. JUnit makes a new instance for each test, so every test
 * gets fresh accounts and a started manager, and tearDown destroys the manager and empties the
 * Registrar.
 */
package com.lanvino.common.controller.accounts.core.registration

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.rendator.sdk.standin.Registrar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RegistrationManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val accounts = Accounts(context)
    private val manager = RegistrationManager(context, accounts, SipStackManager().sipPhone)
    private val tracker = AccountRegistrationStateTracker(accounts)
    /**
     * Each poll waits up to five seconds for the next state, so the states must arrive in exactly
     * the order asserted.
     */
    private val accountStates = LinkedBlockingQueue<ERegistrationState>()
    private val stateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            accountStates.add(state)
        }

        // Channel changes are ignored here; channels are checked directly on the account.
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    init {
        accounts.attachStateObserver(stateObserver)
        // The observer is attached and the manager started before any test adds an account, so the
        // first Registering is not missed.
        manager.start()
    }

    @After
    fun tearDown() {
        manager.destroy()
        // Clearing both registrars keeps users added by one test out of the next.
        Registrar.SIP.clear()
        Registrar.XMPP.clear()
    }

    /**
     * The account domain carries a port, while the tests add the Registrar user under the bare
     * host; the tests still register, so the port is not part of the match.
     */
    private fun sip(password: String) = mapOf(EAccountSetting.UserName to "alice", EAccountSetting.Domain to "sip.test:5060",
            EAccountSetting.Password to password)

    @Test
    fun sipAccountWithTheRegistrarsPasswordRegisters() {
        Registrar.SIP.addUser("sip.test", "alice", "secret")
        // Subscribed before the account exists, so the stream's first state, Unregistered, is
        // recorded too.
        val sipStates = tracker.sipChannelObservable.map { it.state }.test()

        val account = accounts.addAccount(EAccountType.Sip, sip("secret"))

        sipStates.awaitCount(3).assertValues(ESipRegistrationState.Unregistered, ESipRegistrationState.Registering, ESipRegistrationState.Registered)
        assertEquals(ERegistrationState.Registering, accountStates.poll(5, TimeUnit.SECONDS))
        assertEquals(ERegistrationState.Registered, accountStates.poll(5, TimeUnit.SECONDS))
        assertEquals(ERegistrationState.Registered, account.state)

        // disabling unregisters
        accounts.updateAccount(account, emptyMap(), enabled = false)
        assertEquals(ERegistrationState.Unregistering, accountStates.poll(5, TimeUnit.SECONDS))
        assertEquals(ERegistrationState.Unregistered, accountStates.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun wrongPasswordFailsWithTheRegistrarsErrorAndAFixedPasswordRegistersAgain() {
        Registrar.SIP.addUser("sip.test", "alice", "secret")
        val account = accounts.addAccount(EAccountType.Sip, sip("wrong"))

        assertEquals(ERegistrationState.Registering, accountStates.poll(5, TimeUnit.SECONDS))
        // A failed registration puts the account back to Unregistered. The SIP channel keeps
        // RegistrationFailed and the registrar's error, as the next two lines check.
        assertEquals(ERegistrationState.Unregistered, accountStates.poll(5, TimeUnit.SECONDS))
        assertEquals(ESipRegistrationState.RegistrationFailed, account.getChannelState(ERegistrationChannel.Sip))
        assertEquals(RegistrationChannelError(ERegistrationChannel.Sip, 403, "Forbidden"), account.getChannelError(ERegistrationChannel.Sip))

        // Changing only the password starts a new registration.
        accounts.updateAccount(account, mapOf(EAccountSetting.Password to "secret"))
        assertEquals(ERegistrationState.Registering, accountStates.poll(5, TimeUnit.SECONDS))
        assertEquals(ERegistrationState.Registered, accountStates.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun xmppAccountSignsInOnlyWithItsPassword() {
        Registrar.XMPP.addUser("chat.test", "bob", "pw")
        val good = accounts.addAccount(EAccountType.Xmpp, mapOf(EAccountSetting.UserName to "bob", EAccountSetting.Domain to "chat.test",
                EAccountSetting.Password to "pw"))
        assertEquals(ERegistrationState.Registering, accountStates.poll(5, TimeUnit.SECONDS))
        assertEquals(ERegistrationState.Registered, accountStates.poll(5, TimeUnit.SECONDS))
        assertEquals(EXmppRegistrationState.Connected, good.getChannelState(ERegistrationChannel.Xmpp))
        // The filter finds the same Account object from its SDK XMPP account.
        assertSame(good, accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(good.sdkXmppAccount!!)))
        assertEquals("bob", good.sdkXmppAccount!!.settings.username)

        // This user name is not in the XMPP registrar, so this account's sign-in fails.
        val bad = accounts.addAccount(EAccountType.Xmpp, mapOf(EAccountSetting.UserName to "eve", EAccountSetting.Domain to "chat.test",
                EAccountSetting.Password to "pw"))
        assertEquals(ERegistrationState.Registering, accountStates.poll(5, TimeUnit.SECONDS))
        assertEquals(ERegistrationState.Unregistered, accountStates.poll(5, TimeUnit.SECONDS))
        assertEquals(EXmppRegistrationState.ConnectionFailed, bad.getChannelState(ERegistrationChannel.Xmpp))
    }
}

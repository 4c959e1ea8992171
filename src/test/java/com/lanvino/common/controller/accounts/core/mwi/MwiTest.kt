/*
 * Robolectric test of Mwi's voicemail counts over a real Accounts and AccountsRx. It builds SIP
 * accounts with and without counts and checks which accounts the total includes. It then checks
 * that updates to an account's settings or enabled flag reach the total stream through AccountsRx.
 */
package com.lanvino.common.controller.accounts.core.mwi

import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.AccountsRx
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MwiTest {

    private val accounts = Accounts(RuntimeEnvironment.getApplication())
    private val mwi = Mwi(accounts, AccountsRx(accounts))

    /**
     * Every account starts with a voicemail number; later pairs with the same key replace earlier
     * ones, which is how the empty VMNumber further down takes effect.
     */
    private fun sip(vararg settings: Pair<EAccountSetting, Any>, enabled: Boolean = true) =
            accounts.addAccount(EAccountType.Sip, mapOf(EAccountSetting.VMNumber to "*98", *settings), enabled)

    @Test
    fun exactCountsAddUpAndAWaitingFlagAloneGivesSome() {
        // With no accounts, the total is None.
        assertEquals(IMwi.MessageCount.None, mwi.getTotalCountOfNewMessages())
        val flagged = sip(EAccountSetting.MwiWaitingMsg to "YES")
        // An account with only the waiting flag and no count makes the total Some.
        assertEquals(IMwi.MessageCount.Some, mwi.getTotalCountOfNewMessages())

        sip(EAccountSetting.NewVMCount to 2)
        val three = sip(EAccountSetting.NewVMCount to 3)
        sip(EAccountSetting.NewVMCount to 7, enabled = false)
        sip(EAccountSetting.NewVMCount to 4, EAccountSetting.VMNumber to "")
        accounts.addAccount(EAccountType.Xmpp, mapOf(EAccountSetting.NewVMCount to 9))
        assertEquals(IMwi.MessageCount.Some, mwi.getCountOfNewMessagesFor(flagged))

        val counts = mwi.getTotalCountOfNewMessagesObservableWithInitialValue().test()
        // 2 + 3 = 5. The disabled 7, the 4 without a voicemail number, the XMPP 9 and the flagged
        // account add nothing, and exact counts outrank Some.
        counts.assertValues(IMwi.MessageCount.Exactly(5))

        // a changed count reaches the stream through AccountsRx's updated accounts
        accounts.updateAccount(three, mapOf(EAccountSetting.NewVMCount to 4))
        // The count of 3 becomes 4, so the total becomes 2 + 4 = 6.
        counts.awaitCount(2).assertValues(IMwi.MessageCount.Exactly(5), IMwi.MessageCount.Exactly(6))

        // disabled as its settings are saved, the account's count leaves the total
        accounts.updateAccount(three, mapOf(EAccountSetting.VMNumber to "*99"), enabled = false)
        // With the account disabled, only its count of 4 leaves the total, so 6 − 4 = 2.
        counts.awaitCount(3).assertValues(IMwi.MessageCount.Exactly(5), IMwi.MessageCount.Exactly(6), IMwi.MessageCount.Exactly(2))
    }
}

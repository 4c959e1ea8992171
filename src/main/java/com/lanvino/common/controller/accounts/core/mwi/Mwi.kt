/*
 * Computes the voicemail-waiting state of enabled SIP accounts from their stored settings and
 * exposes it as a single value or as a stream. Each account is reduced to None, Some or Exactly.
 * The total prefers summed exact counts over a bare flag. The stream ignores the contents of
 * additions, removals and setting updates, and uses them only as triggers to recompute the total
 * from the current account list.
 */
package com.lanvino.common.controller.accounts.core.mwi

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.AccountsRx
import com.lanvino.common.util.CrashInDebug
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class Mwi (
        private val accounts: IAccounts,
        private val accountsRx: AccountsRx): IMwi {

    companion object {
        private const val TAG = "Mwi"
    }

    /**
     * Wrong-type and disabled accounts are reported and yield None; getTotalCountOfNewMessages
     * filters these out before calling.
     */
    override fun getCountOfNewMessagesFor(account: Account): IMwi.MessageCount {
        if(account.type != EAccountType.Sip) {
            CrashInDebug.with(TAG, "Unexpected type:" + account.identifier)
            return IMwi.MessageCount.None
        }

        if(!account.isEnabled()) {
            CrashInDebug.with(TAG, "Unexpected disabled account: " + account.identifier)
            return IMwi.MessageCount.None
        }

        // Without a voicemail number the account reports None whatever its counts say.
        if(TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber))) {
            return IMwi.MessageCount.None
        }

        // A positive stored count wins over the waiting flag; e.g. count 0 with flag "YES" gives
        // Some.
        if(account.getInt(EAccountSetting.NewVMCount) > 0) {
            return IMwi.MessageCount.Exactly(account.getInt(EAccountSetting.NewVMCount))

        } else if(account.getStr(EAccountSetting.MwiWaitingMsg).equals("yes", ignoreCase = true)) {
            return IMwi.MessageCount.Some
        }

        return IMwi.MessageCount.None
    }

    override fun getTotalCountOfNewMessages(): IMwi.MessageCount {
        val accountCounts = accounts.getAccounts().filter {it.isEnabled()}
                .filter {it.type == EAccountType.Sip}
                .map {getCountOfNewMessagesFor(it)}

        // Exact counts are summed and any Some is then ignored, e.g. Exactly(3), Some, Exactly(2)
        // gives Exactly(5).
        val exactCounts = accountCounts.filterIsInstance<IMwi.MessageCount.Exactly>()
        if(exactCounts.isNotEmpty()) {
            return IMwi.MessageCount.Exactly(exactCounts.sumBy { it.value })
        }

        if(accountCounts.any {it is IMwi.MessageCount.Some}) {
            return IMwi.MessageCount.Some
        }

        return IMwi.MessageCount.None
    }

    override fun getTotalCountOfNewMessagesObservableWithInitialValue(): Observable<IMwi.MessageCount> {

        // Each source only signals a change; the total is recomputed after the debounce
        val addAccountChangesObservable = accountsRx
                .addedAccountsObservable
                .filter { it.type == EAccountType.Sip && it.isEnabled() }
                .map { 0 }

        val removeAccountChangesObservable = accountsRx
                .removedAccountsObservable
                .filter { it.type == EAccountType.Sip && it.isEnabled() }
                .map { 0 }

        // Updates are not filtered on enabled state, so disabling or enabling an account still
        // triggers a recompute.
        val updateAccountSettingsObservable = accountsRx
                .updatedAccountsObservable
                .filter { it.account.type == EAccountType.Sip }
                .map { 0 }

        // Debounce collapses bursts within 100 ms into one recompute; startWith after it gives
        // subscribers the current total at once, and distinctUntilChanged drops repeated results.
        return Observable.merge(
                addAccountChangesObservable,
                removeAccountChangesObservable,
                updateAccountSettingsObservable)
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .startWith(0)
                .map{getTotalCountOfNewMessages()}
                .distinctUntilChanged()
    }
}

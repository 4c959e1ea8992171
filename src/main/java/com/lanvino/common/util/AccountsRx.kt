/*
 * Turns the account collection's change callbacks into four hot streams: accounts added, accounts
 * removed, single setting updates and primary account changes. One observer is attached during
 * construction, and each callback is split into items on the matching subject. Subscribers see
 * only events raised after they subscribe, because nothing is replayed.
 */
package com.lanvino.common.util

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.settings.EAccountSetting

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class AccountsRx (accounts: IAccounts) {

    /**
     * Serialized subjects order onNext calls that arrive on different threads, because callbacks
     * may come from any thread.
     */
    private val addedAccountsSubject: Subject<Account> = PublishSubject.create<Account>().toSerialized()
    private val removedAccountsSubject: Subject<Account> = PublishSubject.create<Account>().toSerialized()

    val addedAccountsObservable: Observable<Account>
        get() = addedAccountsSubject

    val removedAccountsObservable: Observable<Account>
        get() = removedAccountsSubject

    private val accountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(changes: AccountsChangeInfo) {

            changes.addedAccounts.forEach {
                addedAccountsSubject.onNext(it)
            }

            changes.removedAccounts.forEach {
                removedAccountsSubject.onNext(it)
            }
            // Emits one item per changed setting, so an account with two changed settings yields
            // two UpdateInfo items.
            changes.updatedAccounts.forEach {
                changes.getChangedSettings(it).forEach({ accountSetting: EAccountSetting ->
                    updatedAccountsSubject.onNext(UpdateInfo(it, accountSetting))
                })
            }
            if (changes.isPrimaryAccountChanged) {
                // Emits the current primary account read at callback time, wrapped so that a null
                // primary can still be emitted.
                primaryAccountChangeSubject.onNext(Optional.fromNullable(accounts.primaryAccount))
            }
        }
    }
    private val updatedAccountsSubject: Subject<UpdateInfo> = PublishSubject.create<UpdateInfo>().toSerialized()
    val updatedAccountsObservable: Observable<UpdateInfo>
        get() = updatedAccountsSubject

    private val primaryAccountChangeSubject: Subject<Optional<Account>> = PublishSubject.create<Optional<Account>>().toSerialized()
    val primaryAccountObservable: Observable<Optional<Account>>
        get() = primaryAccountChangeSubject

    /**
     * Runs after every subject field is initialized, so a callback fired during attach finds the
     * subjects set even though the observer is declared before two of them.
     */
    init {
        accounts.attachChangeObserver(accountsChangeObserver)
    }

    data class UpdateInfo(val account: Account, val accountSetting: EAccountSetting)

}

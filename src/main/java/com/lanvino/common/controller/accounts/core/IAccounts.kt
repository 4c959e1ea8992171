package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter

/** The user's accounts, in the order they were added. */
interface IAccounts : IAccountFinder {

    val accounts: List<Account>

    /** The first enabled SIP account, or null. */
    val primaryAccount: Account?

    fun getAccounts(accountsFilter: IAccountsFilter = AccountsFilter.ALL): MutableList<Account>

    fun attachChangeObserver(observer: IAccountsChangeObserver)

    fun detachChangeObserver(observer: IAccountsChangeObserver)

    fun attachStateObserver(observer: IAccountsStateObserver)

    fun detachStateObserver(observer: IAccountsStateObserver)
}

package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.settings.EAccountSetting

/** One change of the accounts: what was added, removed, or updated with which settings. */
class AccountsChangeInfo(
        val addedAccounts: List<Account> = emptyList(),
        val removedAccounts: List<Account> = emptyList(),
        private val changedSettings: Map<Account, Set<EAccountSetting>> = emptyMap(),
        val isPrimaryAccountChanged: Boolean = false) {

    /** Includes an account that was only enabled or disabled, with no changed settings. */
    val updatedAccounts: List<Account>
        get() = changedSettings.keys.toList()

    fun getChangedSettings(account: Account): Set<EAccountSetting> = changedSettings[account] ?: emptySet()

    fun hasAddedAccounts() = addedAccounts.isNotEmpty()

    fun hasRemovedAccounts() = removedAccounts.isNotEmpty()
}

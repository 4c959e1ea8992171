/*
 * A state observer that is also told when an account update is requested.
 */
package com.lanvino.common.controller.accounts.core

import com.lanvino.common.controller.settings.EAccountSetting

interface IAccountObserver : IAccountsStateObserver {
    fun onUpdateRequested(account: Account?, changedSettings: Set<EAccountSetting>?)
}

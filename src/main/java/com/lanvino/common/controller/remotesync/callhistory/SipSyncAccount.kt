/*
 * Holds an account sync string, either built from an account's data or given directly, and checks
 * whether another account produces that same string.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.branding.EAccountType

class SipSyncAccount {
    var account: String
        private set

    constructor(account: Account) {
        this.account = RemoteSyncUtil.createAccountSyncString(account.data)
    }

    constructor(type: EAccountType, account: String) {
        this.account = account
    }

    /**
     * The strings are compared exactly, so an account matches only when its data rebuilds the
     * identical sync string.
     */
    fun isSameAccount(account: Account): Boolean {
        return this.account == RemoteSyncUtil.createAccountSyncString(account.data)
    }
}

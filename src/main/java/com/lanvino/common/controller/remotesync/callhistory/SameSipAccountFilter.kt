/*
 * Account filter that passes only SIP accounts whose user-at-domain string equals the sync item's
 * account text after the first colon.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.settings.branding.EAccountType
import com.rendator.sdk.pb.Remotesync

internal class SameSipAccountFilter(private val item: Remotesync.RemoteSyncItem) : IAccountsFilter {
    override fun pass(it: Account): Boolean {
        val isSip = it.getType() == EAccountType.Sip
        val userAtDomain = it.getUserAtDomain()
        val accountSync = item.account
        // substringAfter returns the whole string when there is no colon, so "sip:a@b" becomes
        // "a@b" and "a@b" stays "a@b".
        val areEqual = userAtDomain == accountSync.substringAfter(':')
        return isSip && areEqual
    }
}

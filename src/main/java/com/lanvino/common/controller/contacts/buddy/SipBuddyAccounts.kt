package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType

/** The SIP accounts that have IM and presence on: the ones that have SIP buddies. */
class SipBuddyAccounts(private val accounts: IAccounts) {
	fun getAccounts(): List<Account> = accounts.getAccounts { it.type == EAccountType.Sip && it.getBool(EAccountSetting.IsIMPresence) }
}

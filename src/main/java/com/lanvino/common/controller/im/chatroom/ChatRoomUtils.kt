package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.settings.EAccountSetting

fun getUserAtDomain(account: Account): String =
		ImpsUtils.removePortFromDomain(account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain))

@JvmName("userAtDomainOf")
fun Account.getUserAtDomain(): String = getUserAtDomain(this)

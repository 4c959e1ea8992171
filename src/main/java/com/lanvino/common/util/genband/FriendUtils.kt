package com.lanvino.common.util.genband

import android.content.Context

import com.lanvino.common.controller.accounts.core.Account

object FriendUtils {

    /** Whether the Genband account has its call-control (CCCD) service on; no account here carries that service. */
    @JvmStatic
    fun isCCCDEnabledForAccount(account: Account, context: Context): Boolean = false
}

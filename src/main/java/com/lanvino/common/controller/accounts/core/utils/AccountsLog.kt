package com.lanvino.common.controller.accounts.core.utils

import com.lanvino.common.util.Log

/** The accounts' log: every line under one tag, so registration can be followed alone. */
object AccountsLog {
    private const val TAG = "Accounts"

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(TAG, "$tag: $msg")
    }
}

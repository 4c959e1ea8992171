/*
 * A single-method test that decides whether an account passes a look-up.
 */
package com.lanvino.common.controller.accounts.core.filters

import com.lanvino.common.controller.accounts.core.Account

fun interface IAccountsFilter {
    fun pass(account: Account): Boolean
}

package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;

/**
 * Account look-ups. Declared in Java so that a Kotlin caller may take the result as nullable or
 * not; it is null when no account passes.
 */
public interface IAccountFinder {

    /** The first account that passes. */
    Account getAccount(IAccountsFilter filter);

    /** The account whose identifier (user@domain) this is. */
    Account getAccount(String identifier);
}

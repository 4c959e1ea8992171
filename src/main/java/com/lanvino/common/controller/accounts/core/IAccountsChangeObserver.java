package com.lanvino.common.controller.accounts.core;

/** Told, on the thread that changed them, which accounts were added, removed or updated. */
public interface IAccountsChangeObserver {
    void onAccountsChanged(AccountsChangeInfo changes);
}

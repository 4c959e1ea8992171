/*
 * Holds the app's account list in memory and mirrors every non-temporary account into one JSON
 * string in SharedPreferences, which is read once when the single instance is built. Adding,
 * updating and removing change the list under the instance lock and save it. Then, outside the
 * lock, they tell change observers with an AccountsChangeInfo. That notice also says whether the
 * primary account changed, found by comparing it before and after. Registration states come in
 * through onChannelStateChanged and go to the state observers.
 */
package com.lanvino.common.controller.accounts.core

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.SyncObservableDelegate

/**
 * The accounts, kept in SharedPreferences (all but temporary ones). Adding, updating and removing
 * tell the change observers on the caller's thread; registration states come from the
 * registration manager and reach the state observers on its thread.
 */
class Accounts(context: Context) : IAccounts {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val list = mutableListOf<Account>()
    private val changeObservers = SyncObservableDelegate<IAccountsChangeObserver>()
    private val stateObservers = SyncObservableDelegate<IAccountsStateObserver>()

    init {
        // A missing key reads as an empty list, so a first start has no accounts. Ids, types and
        // enabled flags come back as saved, and every loaded account is marked non-temporary.
        val stored: List<Stored> = Gson().fromJson(prefs.getString(KEY, "[]"), object : TypeToken<List<Stored>>() {}.type)
        stored.forEach { list.add(Account(it.id, AccountData(it.type, it.settings), it.enabled, false)) }
    }

    /**
     * A copy taken under the lock, so callers can iterate it while another thread adds or removes
     * accounts.
     */
    override val accounts: List<Account>
        get() = synchronized(this) { list.toList() }

    override val primaryAccount: Account?
        get() = accounts.firstOrNull { it.type == EAccountType.Sip && it.isEnabled }

    override fun getAccounts(accountsFilter: IAccountsFilter) = accounts.filterTo(ArrayList()) { accountsFilter.pass(it) }

    override fun getAccount(filter: IAccountsFilter): Account? = accounts.firstOrNull { filter.pass(it) }

    override fun getAccount(identifier: String): Account? = accounts.firstOrNull { it.identifier == identifier }

    fun addAccount(type: EAccountType, settings: Map<EAccountSetting, Any>, enabled: Boolean = true, temporary: Boolean = false): Account {
        // Taken before the change; for example, adding an enabled SIP account when none existed
        // makes isPrimaryAccountChanged true.
        val primary = primaryAccount
        val account = synchronized(this) {
            // The next id is one above the highest present: the first account gets 1, and with ids
            // 1 and 3 the next gets 4. Removing the top id lets it be reused.
            Account((list.maxOfOrNull { it.id } ?: 0) + 1, AccountData(type, settings), enabled, temporary).also {
                list.add(it)
                save()
            }
        }
        AccountsLog.d(TAG, "added $account")
        notifyChanged(AccountsChangeInfo(addedAccounts = listOf(account), isPrimaryAccountChanged = primary != primaryAccount))
        return account
    }

    /** Sets the given settings and, when [enabled] is given, whether the account is enabled. */
    fun updateAccount(account: Account, settings: Map<EAccountSetting, Any>, enabled: Boolean = account.isEnabled) {
        val primary = primaryAccount
        val changed = synchronized(this) {
            // Values are compared as text, so passing the Int 5060 where "5060" is stored counts
            // as no change.
            val changed = account.data.set(settings)
            val enabledChanged = account.isEnabled != enabled
            account.isEnabled = enabled
            // This return leaves the synchronized block, so nothing is saved or told when neither
            // a setting value nor the enabled flag changed.
            if (changed.isEmpty() && !enabledChanged) return
            save()
            changed
        }
        AccountsLog.d(TAG, "updated $account: $changed")
        notifyChanged(AccountsChangeInfo(changedSettings = mapOf(account to changed), isPrimaryAccountChanged = primary != primaryAccount))
    }

    fun removeAccount(account: Account) {
        val primary = primaryAccount
        synchronized(this) {
            // An account not in the list, such as one already removed, is ignored without saving
            // or notifying.
            if (!list.remove(account)) return
            save()
        }
        AccountsLog.d(TAG, "removed $account")
        notifyChanged(AccountsChangeInfo(removedAccounts = listOf(account), isPrimaryAccountChanged = primary != primaryAccount))
    }

    /** Records a channel's state, for the registration manager; the account's state follows its first channel. */
    fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId,
                              state: IRegistrationChannelState, error: IRegistrationChannelError?) {
        // The state is read before and after, so onStateChanged fires only when the first
        // channel's common state really changes, while onChannelStateChanged fires on every call.
        val before = account.state
        account.setChannelState(channel.channel, state, error)
        val after = account.state
        stateObservers.notifyObservers { it.onChannelStateChanged(account, channel, state) }
        if (before != after) {
            stateObservers.notifyObservers { it.onStateChanged(account, after) }
        }
    }

    override fun attachChangeObserver(observer: IAccountsChangeObserver) = changeObservers.attachWeakObserver(observer)

    override fun detachChangeObserver(observer: IAccountsChangeObserver) = changeObservers.detachObserver(observer)

    override fun attachStateObserver(observer: IAccountsStateObserver) = stateObservers.attachWeakObserver(observer)

    override fun detachStateObserver(observer: IAccountsStateObserver) = stateObservers.detachObserver(observer)

    private fun notifyChanged(changes: AccountsChangeInfo) = changeObservers.notifyObservers { it.onAccountsChanged(changes) }

    private fun save() {
        // Temporary accounts are left out, so they are gone after a restart. apply writes to disk
        // asynchronously.
        val stored = list.filter { !it.isTemporary }.map { Stored(it.id, it.type, it.isEnabled, it.data.toMap()) }
        prefs.edit().putString(KEY, Gson().toJson(stored)).apply()
    }

    private class Stored(val id: Int, val type: EAccountType, val enabled: Boolean, val settings: Map<EAccountSetting, String>)

    companion object {
        private const val TAG = "Accounts"
        private const val PREFS = "accounts"
        private const val KEY = "accounts"

        @Volatile
        private var instance: Accounts? = null

        /** The app's accounts. */
        @JvmStatic
        fun get(context: Context): Accounts = instance ?: synchronized(this) {
            // Checked again under the companion lock so only one instance is built. The
            // application context is passed, so the singleton holds no activity.
            instance ?: Accounts(context.applicationContext).also { instance = it }
        }
    }
}

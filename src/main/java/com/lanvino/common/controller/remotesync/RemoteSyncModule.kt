/*
 * Base for sync modules. Each subclass chooses its accounts through isCorrect, and the base
 * answers connection queries for those accounts. State, errors and sync completions reach outside
 * code as read-only observables. Subclasses feed these streams only through the protected notify
 * methods.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.remotesync.connection.RemoteSyncConnectionManager
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

abstract class RemoteSyncModule {
    /**
     * A BehaviorSubject replays the last state to new subscribers. Serializing lets notify calls
     * from different threads reach subscribers one at a time. The error and synced subjects only
     * deliver events sent after a subscriber joins.
     */
    private val stateSubject: Subject<ERemoteSyncState> = BehaviorSubject.create<ERemoteSyncState>().toSerialized()
    private val errorSubject: Subject<Pair<String, String>> = PublishSubject.create<Pair<String, String>>().toSerialized()
    private val syncedSubject: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    val state: Observable<ERemoteSyncState> = stateSubject.hide()

    val error: Observable<Pair<String, String>> = errorSubject.hide()

    val synced: Observable<Any> = syncedSubject.hide()

    protected abstract val TAG: String

    protected abstract fun Account.isCorrect(): Boolean

    fun areAllAccountsConnected(): Boolean = RemoteSyncConnectionManager.areAllConnected(accounts = allSyncableAccounts)

    /**
     * If an account does not belong to this module, debug builds crash and other builds report it
     * as not connected.
     */
    fun isConnected(account: Account): Boolean = when (account.isCorrect()) {
        true -> RemoteSyncConnectionManager.isConnected(account)
        false -> {
            CrashInDebug.with(TAG, "Wrong sync module! This RemoteSyncModule dose not create connections for this ${account.type} account type.")
            false
        }
    }

    /**
     * True if any accepted account is in a state other than Unregistered. With no accepted
     * accounts it is false.
     */
    fun enabledSyncAccountsPresent(): Boolean = allSyncableAccounts.any { it.state != ERegistrationState.Unregistered }

    protected open fun notifyStateChanged(newState: ERemoteSyncState) {
        stateSubject.onNext(newState)
    }

    protected fun notifyErrorOccurred(error: Pair<String, String>) {
        errorSubject.onNext(error)
    }

    protected fun notifySynced() {
        // The value 1 carries no meaning and only signals that a sync completed.
        syncedSubject.onNext(1)
    }

    /**
     * Recomputed on each access, so it always reflects the current account list filtered by
     * isCorrect.
     */
    private val allSyncableAccounts: List<Account>
        get() = BriaGraph.accounts.getAccounts(accountsFilter = IAccountsFilter { it.isCorrect() })
}

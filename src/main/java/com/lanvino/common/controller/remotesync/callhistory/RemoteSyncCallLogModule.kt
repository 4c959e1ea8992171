/*
 * Keeps the local call-log database and a SIP remote sync connection in step in both directions.
 * Construction registers for settings and account changes, creates and connects a sync registered
 * under syncKey, and subscribes to local add, update and delete streams and to
 * foreground/background changes. Local changes become SyncRequests sent through syncController.
 * Server events reach the on* handlers, which turn RemoteSyncItems into CallLogEntity rows and
 * write them through callLogApi. syncKey, clockDiff and the two event disposables are state shared
 * by these paths, and destroyInstance releases every subscription the module holds.
 */
package com.lanvino.common.controller.remotesync.callhistory

import android.Manifest
import android.app.Application
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.calllog.remoteDomainWithoutPort
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.RemoteSyncData
import com.lanvino.common.controller.remotesync.RemoteSyncKey
import com.lanvino.common.controller.remotesync.RemoteSyncModule
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.remotesync.SyncController
import com.lanvino.common.controller.remotesync.SyncDelegate
import com.lanvino.common.controller.remotesync.SyncRequest
import com.lanvino.common.controller.remotesync.connection.RemoteSync
import com.lanvino.common.controller.remotesync.connection.RemoteSyncConnectionManager
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.rendator.sdk.SipRemoteSync
import com.rendator.sdk.SipRemoteSyncApi
import com.rendator.sdk.pb.Remotesync
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * Acts as the SyncDelegate of its own SyncController, and observes settings and account changes so
 * the connection follows configuration.
 */
class RemoteSyncCallLogModule(
    private val application: Application,
    private val accounts: IAccounts,
    val callLogApi: CallLogApi,
    private val settings: Settings,
    private val syncApi: SipRemoteSyncApi
) :
    RemoteSyncModule(),
    SyncDelegate,
    ISettingsObserver,
    IAccountsChangeObserver {

    override val TAG: String
        get() = javaClass.simpleName

    /**
     * Every sync this module creates, connects, disconnects or disposes is held by the shared
     * RemoteSyncConnectionManager object and found by syncKey, so this getter always returns that
     * same object.
     */
    private val manager: RemoteSyncConnectionManager
        get() = RemoteSyncConnectionManager

    /**
     * Identifies this module's sync inside the manager. It is built from the URL setting at
     * construction and replaced only in onSettingsChanged; tasks that run later on the executor
     * read it at run time, except disposeSync, which captures it first.
     */
    private var syncKey = RemoteSyncKey(EAccountType.Sip,  settings.getStr(ESetting.CallHistoryStrettoSyncUrl))
    /**
     * Assigned in init before createSync, because the executor task started by createSync
     * subscribes handlers that call syncController.
     */
    private var syncController: SyncController
    /**
     * Added to every RemoteSyncData account list and used as the account of conference items sent
     * to the server.
     */
    private val conferenceAccount = "sip:conference@vccs"
    /**
     * Server clock delta from onTimestampDelta. It is added to local dates when sending and
     * subtracted from server timestamps when receiving, so a date of 1000 with clockDiff 50 goes
     * out as 1050 and comes back as 1000. It is 0 until the first delta event.
     */
    private var clockDiff: Long = 0

    /**
     * Both disposables are overwritten by each listenRemoteSyncEvents call, so only the most
     * recent sync's subscriptions can be disposed through them.
     */
    private var connectionStateDisp: Disposable? = null
    private var eventsDisp: Disposable? = null
    /**
     * Holds the long-lived local listeners and every per-event database pipeline. It is disposed
     * only in destroyInstance, after which it rejects further additions.
     */
    private val compositeDisposable = CompositeDisposable()

    init {
        // Only the URL and the enable flag are watched, so a change of the password setting alone
        // does not trigger onSettingsChanged.
        settings.attachWeakObserver(
            this,
            EnumSet.of(ESetting.CallHistoryStrettoSyncUrl, ESetting.UseCallHistoryStrettoSync)
        )
        // Must come before createSync, since the listener that createSync attaches on the executor
        // forwards every server event to syncController.
        syncController = SyncController(delegate = this)
        createSync(syncApi)
        // connectSync looks the sync up inside its own executor task and does nothing when none is
        // registered, for example when createSync returned early.
        connectSync()
        accounts.attachChangeObserver(this)
        // The three call-log listeners stay subscribed for the module's lifetime. Each of them
        // sends nothing while no sync is registered under syncKey.
        listenCallLogEvents()
        listenCallLogUpdates()
        listenToCallLogDeleted()
        attachAppStateListeners()
    }

    /**
     * Accepts only SIP accounts, and only while the remote sync feature flag is on; with the flag
     * off it also reports through CrashInDebug before returning false.
     */
    override fun Account.isCorrect(): Boolean {
        if(!BriaGraph.settings.getBool(ESetting.FeatureRemoteSync)) {
            CrashInDebug.with(TAG, "CallLog remote sync is not enabled.")
            return false
        }

        if(type != EAccountType.Sip) {
            return false
        }

        return true
    }

    /**
     * With sync usable, it replaces the sync when the URL changed, wipes all local call logs and
     * recreates the connection. createSync skips an existing sync, so when the key is unchanged
     * the current sync is kept and only connected. Otherwise the sync is torn down and local rows
     * stay.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if (canUseSync) {
            val newSyncKey = RemoteSyncKey(EAccountType.Sip,  settings.getStr(ESetting.CallHistoryStrettoSyncUrl))
            // A sync made for another URL is torn down before the new one is created.
            if (newSyncKey != syncKey) disposeSync()
            // disposeSync has already captured the old key, so its queued task still removes the
            // old sync even though syncKey changes here.
            syncKey = newSyncKey

            Log.d(TAG, "When ESetting.UseCallHistoryStrettoSync setting is set to true delete all previous call logs.")
            // The delete runs asynchronously and is not awaited, so createSync and connectSync are
            // queued while rows may still be deleting. This happens on every qualifying settings
            // change, even when only the enable flag toggled.
            compositeDisposable += callLogApi.deleteAll(false)
                .subscribe({
                    Log.d(TAG, "Successfully deleted all call logs from database")
                }) {
                    Log.d(TAG, "Error occurred while deleting all call logs from database.")
                }
            createSync(syncApi)
            connectSync()
        } else {
            Log.d(TAG, "Disposing sync connection if there is one.")
            disposeSync()
        }
    }

    /**
     * Reacts only to additions or removals while a sync URL is configured. It creates a sync when
     * the first SIP account appears, disposes it when none remain, and otherwise pushes an updated
     * account list to the existing sync.
     */
    override fun onAccountsChanged(changes: AccountsChangeInfo?) {
        changes ?: return
        if ((changes.hasRemovedAccounts() || changes.hasAddedAccounts()).not()) return
        if (settings.getStr(ESetting.CallHistoryStrettoSyncUrl).isEmpty()) return

        // Temporary accounts are excluded here, whereas createSync counts every SIP account,
        // including temporary ones.
        val sipAccounts = accounts.getAccounts { it.type == EAccountType.Sip && !it.isTemporary }
        var sync = manager.getRemoteSyncByKey(syncKey)

        if (sipAccounts.isNotEmpty() && sync == null) {
            createSync(syncApi)
            connectSync()
        } else if (sipAccounts.isEmpty() && sync != null) {
            disposeSync()
        } else if (sipAccounts.isNotEmpty() && sync != null) {
            // The current sync strings lose the removed accounts, are extended with every
            // non-temporary SIP account and sent with setAccounts.
            val accountsSyncString = sync.remoteSyncData.accountSyncString
            accountsSyncString.removeAll(changes.removedAccounts.map { RemoteSyncUtil.createAccountSyncString(it.data) })
            accountsSyncString.addAll(sipAccounts.map { RemoteSyncUtil.createAccountSyncString(it.data) })
            sync.remoteSyncData.accountSyncString = accountsSyncString
            // Sends the account strings just stored in remoteSyncData to the server; the reply
            // arrives as onSetAccounts, which only logs.
            sync.setAccounts()
        }
    }

    /**
     * Connects as soon as the app comes to the foreground, and disconnects only after a background
     * state has held for 5 seconds. Errors on either stream are ignored by empty handlers.
     */
    private fun attachAppStateListeners() {
        compositeDisposable += BackgroundOrForegroundObservable.getObservable()
            .filter { it == BackgroundOrForegroundState.FOREGROUND }
            .subscribe({
                Log.d(TAG, "Calling connect on remote sync connection app is in foreground")
                connectSync()
            }, {})

        // debounce comes before the filter, so a BACKGROUND followed by FOREGROUND within 5
        // seconds emits only FOREGROUND, which the filter drops, and no disconnect happens.
        compositeDisposable += BackgroundOrForegroundObservable.getObservable()
            .debounce(5, TimeUnit.SECONDS, Schedulers.computation())
            .filter { it == BackgroundOrForegroundState.BACKGROUND }
            .subscribe({
                Log.d(TAG, "Calling disconnect on sync connection as app is in background more than 5 seconds")
                disconnectSync()
            }, {})
    }

    /**
     * Sync is usable only when it is enabled and both the URL and the password settings are
     * non-empty.
     */
    private val canUseSync: Boolean
        get() = settings.getBool(ESetting.UseCallHistoryStrettoSync) &&
                settings.getStr(ESetting.CallHistoryStrettoSyncUrl).isNotEmpty() &&
                settings.getStr(ESetting.CallHistoryStrettoSyncPassword).isNotEmpty()

    /**
     * Runs the cheap guards on the calling thread and queues the actual creation on the manager's
     * executor. It does nothing when sync is unusable, when a sync already exists for syncKey, or
     * when no SIP account exists.
     */
    private fun createSync(remoteSyncApi: SipRemoteSyncApi) {
        Log.d(TAG, "Creating sync requested.")

        if(!canUseSync) {
            Log.d(TAG, "Can't create connection not all conditions are satisfied.")
            return
        }

        if(manager.getRemoteSyncByKey(syncKey) != null) {
            Log.d(TAG, "Failed to create sip remote sync connection as it already exists.")
            return
        }

        val sipAccountsList = accounts.getAccounts { account -> account.type == EAccountType.Sip }

        if(sipAccountsList.isEmpty()) {
            Log.d(TAG, "Failed to create sip remote sync connection. There are no sip accounts available.")
            return
        }

        Log.d(TAG, "All conditions satisfied. Creating remote sync connection")

        // Inside the task the sync is created from fresh data and then looked up again by syncKey.
        // Event listeners are attached only if that lookup finds it, which needs the key built
        // from the URL in createRemoteSyncData to equal syncKey.
        manager.remoteSyncExecutor.execute {
            val data = createRemoteSyncData(sipAccountsList)
            manager.createRemoteSyncNew(remoteSyncApi, data)

            manager.getRemoteSyncByKey(syncKey)?.let { remoteSync ->
                listenRemoteSyncEvents(remoteSync)
            }
        }
    }

    /**
     * Calls connect in every state except Connected, so Connecting and Failed syncs are connected
     * again.
     */
    private fun connectSync() {
        manager.remoteSyncExecutor.execute {
            val sync = manager.getRemoteSyncByKey(syncKey) ?: return@execute
            if(sync.remoteSyncData.state == ERemoteSyncState.Connected) return@execute
            manager.connect(sync)
        }
    }

    /**
     * Calls disconnect in every state except Disconnected, and does nothing when no sync exists.
     */
    private fun disconnectSync() {
        manager.remoteSyncExecutor.execute {
            manager.getRemoteSyncByKey(syncKey)?.let { remoteSync ->
                if(remoteSync.remoteSyncData.state == ERemoteSyncState.Disconnected) return@execute
                manager.disconnect(remoteSync)
            }
        }
    }

    private fun disposeSync() {
        // Captured before queuing, so the task disposes the sync of the key current at the call
        // even if syncKey changes before it runs.
        val key = syncKey
        manager.remoteSyncExecutor.execute {
            // Tears down the sync of the key current at the call, its controller state and both
            // event subscriptions. The call-log listeners in compositeDisposable stay subscribed
            // but send nothing while no sync is registered under syncKey.
            manager.getRemoteSyncByKey(key)?.let { remoteSync ->
                manager.dispose(remoteSync)
                // Clears the controller's state for this sync's data; the sync itself was disposed
                // by the manager just before.
                syncController.dispose(application, remoteSync.remoteSyncData)
                connectionStateDisp?.dispose()
                eventsDisp?.dispose()
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread. It asks the manager to dispose all SIP-based
     * syncs, not only the one under syncKey, then detaches both observers and disposes every
     * subscription.
     */
    fun destroyInstance() {
        manager.disposeAllSipBasedNew()
        settings.detachObserver(this@RemoteSyncCallLogModule)
        accounts.detachChangeObserver(this)
        compositeDisposable.dispose()
        connectionStateDisp?.dispose()
        eventsDisp?.dispose()
    }

    /**
     * Attaches two subscriptions to the same event stream. One forwards every event to
     * syncController on the executor; the other uploads unsynced local rows each time the
     * connection state reaches 2.
     */
    private fun listenRemoteSyncEvents(sync: RemoteSync) {
        Log.d(TAG, "Listener of remote sync events attached.")
        eventsDisp = sync.observable
            .observeOn(Schedulers.from(RemoteSyncConnectionManager.remoteSyncExecutor))
            .subscribe({
                syncController.handleEvent(it, sync)
            }, {
                Log.e(TAG, "Error occurred while listening to remote sync events. Error: $it")
            })

        // On connect, push local call logs that were never synced to the server
        connectionStateDisp = sync.observable
            .filter { it is RemoteSyncEventHandler.OnConnectionState }
            .map { it as RemoteSyncEventHandler.OnConnectionState }
            .filter { it.connectionStateEvent.currentState == 2 }
            .flatMap {
                // getAll is reduced to its first emission, or to an empty list when it completes
                // without one, so each connect uploads a single snapshot.
                callLogApi.getAll()
                    .first(arrayListOf())
                    .toObservable()
            }
            .map { callLogs ->
                callLogs.filter {
                    // A serverId of 0 marks a row the server never acknowledged. Only rows of the
                    // current provisioning user are sent, matching onCallLogAddedMapper.
                    it.serverId == 0L && it.provisioningUser == getProvisioningUser()
                }
            }
            .map { callLogs ->
                callLogs.map {
                    toSyncRequest(it, sync.sipRemoteSync)
                }
            }
            .flatMapIterable { it }
            .delay(100, TimeUnit.MILLISECONDS, Schedulers.from(RemoteSyncConnectionManager.remoteSyncExecutor))
            .subscribe({ syncRequest ->
                syncController.sendRequest(syncRequest, sync)
            }, {
                Log.e(TAG, "Error occurred while handling connected state.")
            })
    }

    /**
     * Unknown state values are logged and reported as Failed, so every event produces exactly one
     * notifyStateChanged call.
     */
    override fun onConnectionState(event: RemoteSyncEventHandler.OnConnectionState) {
        // 0 = disconnected, 1 = connecting, 2 = connected, 3 = failed
        val state = when(event.connectionStateEvent.currentState) {
            0 -> ERemoteSyncState.Disconnected
            1 -> ERemoteSyncState.Connecting
            2 -> ERemoteSyncState.Connected
            3 -> ERemoteSyncState.Failed
            else -> {
                Log.d(TAG, "When condition is not implemented for Remotesync.RemoteSyncTypes: ${event.connectionStateEvent.currentState}")
                ERemoteSyncState.Failed
            }
        }
        notifyStateChanged(state)
    }

    /**
     * Handles the server's reply to sent sync items. Each returned item goes through four
     * pipelines, and filters route it to at most one of them. All four are merged and subscribed
     * on the manager's executor.
     */
    override fun onSyncItemsComplete(event: RemoteSyncEventHandler.OnSyncItemsComplete) {
        Log.d(TAG, "RemoteSyncEventHandler: OnSyncItemsComplete event handler")
        Log.d(TAG, "OnSyncItemsComplete callback ${Thread.currentThread().name}")

        // For new items (not deleted, not preexisting), loads the local row by the clientID the
        // item was sent with, stamps it with the server id and revision, and saves it.
        val addObservable = Observable.fromIterable(event.syncItemsCompleteEvent.itemsList)
            .filter(addFilter)
            .flatMapMaybe(addItemMaybeMapper(event))
            .flatMapSingle { callLogEntity ->
                callLogApi.update(callLogEntity, false)
                    .map(addUpdateResultMapper(callLogEntity))
            }
            .map(addSuccessMapper)
            .doOnError {
                Log.e(TAG, "RemoteSyncEventHandler: OnSyncItemsComplete - error occurred while updating locally generated call log.", it)
            }

        // Items the server reports as deleted are removed locally by server id.
        val deleteLocalDeleteObservable = Observable.fromIterable(event.syncItemsCompleteEvent.itemsList)
            .filter(deletedFilter)
            .flatMapMaybe {
                callLogApi.deleteByServerId(it.serverID, false).map(deletedResultMapper(it))
            }
            .map(deletedSuccessMapper)
            .doOnError {
                Log.d(TAG, "RemoteSyncEventHandler: OnSyncItemsComplete - error occurred while deleting call log", it)
            }

        // A preexisting item whose server id already has a local row: that row's type, and then
        // its duration, are aligned with the server state and saved. The local row created under
        // clientID is then deleted, so only the row carrying the server id stays.
        val preexistDeleteLocalObservable = Observable.fromIterable(event.syncItemsCompleteEvent.itemsList)
            .filter(preexistDeleteLocalFilter)
            .flatMapMaybe {
                callLogApi.getByServerId(it.serverID).map(preexistDeleteLocalResultMapper(it))
            }
            .filter(preexistDeleteLocalNotNullFilter)
            .map(preexistDeleteLocalNotNullMapper)
            .map {
                val callType = getCallType(event.sipRemoteSync, it.first.itemState)
                // Duration is overwritten only when the call type differs, so a row with a
                // matching type keeps its stored duration.
                if (it.second.callType != callType) {
                    it.second.callType = callType
                    it.second.durationSeconds = it.first.callDuration
                }
                it
            }
            .flatMapSingle(preexistDeleteLocalSingleMapper(this))
            .flatMapMaybe {
                // The preceding step emits the original update item, so clientID here is the id of
                // the local duplicate, not of the row that was just updated.
                callLogApi.get(it.clientID.toLong())
            }
            .flatMapSingle {
                callLogApi.delete(it, false)
                    .map(preexistDeleteLocalDeleteMapper(it))
            }
            .map(preexistDeleteLocalDeleteSuccessMapper)
            .doOnError {
                Log.e(TAG, "RemoteSyncEventHandler: OnSyncItemsComplete - error occurred while updating locally created preexisting call log.", it)
            }


        // A preexisting item with no local row for its server id: the local row under clientID is
        // adopted, taking the server's type, revision, server id and duration. Exactly one of this
        // branch and the one above continues for each preexisting item.
        val preexistUpdateLocalObservable =
            Observable.fromIterable(event.syncItemsCompleteEvent.itemsList)
            .filter(preexistUpdateLocalFilter)
            .flatMapMaybe {
                callLogApi.getByServerId(it.serverID).map(preexistUpdateLocalResultMapper(it))
            }
            .filter(preexistUpdateLocalNotNullFilter)
            .flatMapMaybe {
                callLogApi.get(it.first.clientID.toLong())
                    .map(preexistUpdateLocalPairMapper(it))
            }
            .map {
                val item = it.first
                val entity = it.second
                entity.callType = getCallType(event.sipRemoteSync, item.itemState)
                entity.syncRevision = event.syncItemsCompleteEvent.revision
                entity.serverId = item.serverID
                entity.durationSeconds = item.callDuration

                // Reclassifies an incoming call as completed elsewhere when the item's primary
                // device hash differs from this device's hashed id.
                if (entity.callType == CallType.INCOMING && item.primaryDeviceHash != Utils.System.getHashedDeviceId(BriaGraph.application.applicationContext)) {
                    entity.callType = CallType.COMPLETED_ELSEWHERE
                }
                entity
            }
            .flatMapSingle { item ->
                callLogApi.update(item, false).map(preexistUpdateLocalUpdateMapper(item))
            }
            .map(preexistUpdateLocalSuccessMapper)
            .doOnError {
                Log.e(TAG, "RemoteSyncEventHandler: OnSyncItemsComplete - error occurred while updating locally created preexisting call log.", it)
            }

        // An error in any branch ends the merged stream, so the remaining branches for the same
        // event are cancelled; each branch's doOnError only logs before that happens.
        compositeDisposable += Observable.merge(
            listOf(
                addObservable,
                deleteLocalDeleteObservable,
                preexistDeleteLocalObservable,
                preexistUpdateLocalObservable
            )
        )
            .subscribeOn(Schedulers.from(RemoteSyncConnectionManager.remoteSyncExecutor))
            .doOnNext { Log.d(TAG, "OnSyncItemsComplete merge ${Thread.currentThread().name}") }
            .subscribe({
                Log.d(TAG, "RemoteSyncEventHandler: OnSyncItemsComplete $it")
            }, {
                Log.e(TAG, "Error occurred while handling notification update items.", it)
            })
    }

    /**
     * Applies server-pushed changes. Non-deleted items are inserted when no local row has their
     * server id and update that row otherwise; deleted items are removed by server id. Insert and
     * update wait 1000 ms, but removal does not.
     */
    override fun onNotificationUpdate(event: RemoteSyncEventHandler.OnNotificationUpdate) {
        Log.d(TAG, "RemoteSyncEventHandler: OnNotificationUpdate event handler")

        // The add and update pipelines share the same non-deleted filter and split on opposite
        // emptiness checks of the server-id lookup, so each non-deleted item reaches only one of
        // them.
        val addObservable = Observable.fromIterable(event.notificationUpdateEvent.itemsList)
            .delay(1000, TimeUnit.MILLISECONDS, Schedulers.from(RemoteSyncConnectionManager.remoteSyncExecutor))
            .filter(addNotificationFilter)
            .flatMapMaybe {
                callLogApi.getByServerId(it.serverID).map(addNotificationResultMapper(it))
            }
            .filter(addNotificationNotNullFilter)
            .map(addNotificationNotNullMapper)
            .map {
                val item = toCallLogEntity(it, event.sipRemoteSync, event.notificationUpdateEvent.revision)
                updateIfAnsweredElsewhere(item, it.callHistory.primaryDeviceHash, application)
                item
            }
            .flatMapSingle { item -> callLogApi.put(item, false) }
            .map(addNotificationSuccessMapper)
            .doOnError {
                Log.e(TAG, "RemoteSyncEventHandler: OnNotificationUpdate - Error occurred while adding call log to database.", it)
            }

        val updateObservable = Observable.fromIterable(event.notificationUpdateEvent.itemsList)
            .delay(1000, TimeUnit.MILLISECONDS, Schedulers.from(RemoteSyncConnectionManager.remoteSyncExecutor))
            .filter(updateNotificationFilter)
            .flatMapMaybe {
                callLogApi.getByServerId(it.serverID).map(updateNotificationResultMapper(it))
            }
            .filter(updateNotificationNotNullFilter)
            .map {
                val item = toCallLogEntity(it.first, event.sipRemoteSync, event.notificationUpdateEvent.revision)
                updateIfAnsweredElsewhere(item, it.first.callHistory.primaryDeviceHash, application)
                // Only the first matching row is overwritten; its id and recording file name are
                // kept so the update targets that row and the recording link survives.
                item.id = it.second.first().id
                item.recordFileName = it.second.first().recordFileName
                item
            }
            .flatMapSingle { item ->
                callLogApi.update(item, false).map(updateNotificationUpdateMapper(item))
            }
            .map(updateNotificationSuccessMapper)
            .doOnError {
                Log.e(TAG, "RemoteSyncEventHandler: OnNotificationUpdate - Error occurred while updating database.", it)
            }

        val removeObservable = Observable.fromIterable(event.notificationUpdateEvent.itemsList)
            .filter(removeNotificationFilter)
            .flatMapMaybe {
                callLogApi.deleteByServerId(it.serverID, false).map(removeNotificationResultMapper(it))
            }
            .map(removeNotificationSuccessMapper)
            .doOnError {
                Log.e(TAG, "RemoteSyncEventHandler: OnNotificationUpdate - Error occurred while deleting call log from database.", it)
            }

        compositeDisposable += Observable.merge(
            listOf(
                addObservable,
                updateObservable,
                removeObservable
            )
        )
            .subscribeOn(Schedulers.from(RemoteSyncConnectionManager.remoteSyncExecutor))
            .subscribe({
                Log.d(TAG, "RemoteSyncEventHandler: OnNotificationUpdate $it")
            }, {
                Log.e(TAG, "Error occurred while handling notification update items.", it)
            })

        // Called right after subscribing, so it does not wait for the asynchronous, delayed
        // database writes above.
        notifySynced()
    }

    /**
     * Sorts fetched items into add, update and delete lists, looking up existing rows
     * synchronously with blockingGet on the calling thread. One batch write is then started for
     * each non-empty list, followed by notifySynced without waiting for those writes.
     */
    override fun onFetchRangeComplete(event: RemoteSyncEventHandler.OnFetchRangeComplete) {
        Log.d(TAG, "RemoteSyncEventHandler: OnFetchRangeComplete event handler")

        val callLogsToAdd = arrayListOf<CallLogEntity>()
        val callLogsToUpdate = arrayListOf<CallLogEntity>()
        val callLogsToDelete = arrayListOf<CallLogEntity>()

        event.fetchRangeCompleteEvent.itemsList?.forEach { item ->
            val newCallLogEntity = toCallLogEntity(item, event.sipRemoteSync)
            // Deleted items are not looked up: the converted entity only serves to carry the
            // server id used for deleteByServerId.
            if (item.itemDeleted) {
                callLogsToDelete.add(newCallLogEntity)
            } else {
                val existingCallHistory = callLogApi.getByServerId(item.serverID).blockingGet()
                updateIfAnsweredElsewhere(newCallLogEntity, item.callHistory.primaryDeviceHash, application)

                if (existingCallHistory.isEmpty()) {
                    callLogsToAdd.add(newCallLogEntity)
                } else {
                    // The existing row's id and recording file name are copied so the update
                    // replaces that row and keeps the recording, just as in onNotificationUpdate.
                    newCallLogEntity.id = existingCallHistory.first().id
                    newCallLogEntity.recordFileName = existingCallHistory.first().recordFileName
                    callLogsToUpdate.add(newCallLogEntity)
                }
            }
        }

        if (callLogsToAdd.isNotEmpty()) {
            compositeDisposable.add(callLogApi.putAll(callLogsToAdd, false).subscribe({
                Log.d(TAG, "RemoteSyncEventHandler: OnFetchRangeComplete - new call log successfully added, id = $it")
            }, {
                Log.d(TAG, "RemoteSyncEventHandler: OnFetchRangeComplete - error occurred while adding call log to database", it)
            }))
        }

        if (callLogsToDelete.isNotEmpty()) {
            compositeDisposable += Observable.fromIterable(callLogsToDelete)
                .flatMap { item ->
                    callLogApi.deleteByServerId(item.serverId, false).toObservable()
                }
                .doOnComplete {
                    Log.d(TAG, "RemoteSyncEventHandler: OnFetchRangeComplete - call log successfully deleted ${callLogsToDelete.size} items")
                }
                .subscribe(deleteSuccessHandler, {
                    Log.d(TAG, "RemoteSyncEventHandler: OnFetchRangeComplete - error occurred while deleting call logs from database", it)
                })
        }

        if (callLogsToUpdate.isNotEmpty()) {
            compositeDisposable.add(callLogApi.update(callLogsToUpdate, false)
                .subscribe({
                    Log.d(TAG, "RemoteSyncEventHandler: OnFetchRangeComplete - updated call logs successfully. Count: $it")
                }, {
                    Log.e(TAG, "RemoteSyncEventHandler: OnFetchRangeComplete - error occurred while updating call logs", it)
                })
            )
        }

        notifySynced()
    }

    override fun onItemsUpdated(event: RemoteSyncEventHandler.OnItemsUpdated) {
        Log.d(TAG, "RemoteSyncEventHandler: OnItemsUpdated handler")

        // The deleted and read flags are checked independently, so one event can both delete rows
        // and update their read state. The success log runs once per deleted id, each time
        // reporting the total count.
        if (event.itemsUpdatedEvent.isDeleted) {
            compositeDisposable += Observable.fromIterable(event.itemsUpdatedEvent.serverIDs)
                .flatMap { item ->
                    callLogApi.deleteByServerId(item, false).toObservable()
                }
                .subscribe({
                    Log.d(TAG, "RemoteSyncEventHandler: OnItemsUpdated - call log successfully deleted ${event.itemsUpdatedEvent.serverIDs.size} items")
                }, {
                    Log.d(TAG, "RemoteSyncEventHandler: OnItemsUpdated - error occurred while deleting call logs from database", it)
                })
        }

        // This branch runs only when isRead is true, so itemsUpdatedReadMapper always sets unread
        // to false here.
        if (event.itemsUpdatedEvent.isRead) {
            compositeDisposable += Observable.fromIterable(event.itemsUpdatedEvent.serverIDs)
                .flatMap(itemsUpdatedReadMapper(event))
                .subscribe({
                    Log.d(TAG, "RemoteSyncEventHandler: OnItemsUpdated - successfully updated unread field ${event.itemsUpdatedEvent.serverIDs.size} items")
                }, {
                    Log.d(TAG, "RemoteSyncEventHandler: OnItemsUpdated - error occurred while updating unread fields of call log items", it)
                })
        }
    }

    /**
     * The handlers below only log; their events change neither local rows nor module state.
     */
    override fun onSetAccounts(event: RemoteSyncEventHandler.OnSetAccounts) {
        Log.d(TAG, "RemoteSyncEventHandler: OnSetAccounts handler")
    }

    override fun onError(event: RemoteSyncEventHandler.OnError) {
        Log.d(TAG, "RemoteSyncEventHandler: OnError handler")
        Log.d(TAG, "RemoteSyncEventHandler: OnError - Req id: ${event.onErrorEvent.requestID}")
        val errorCode = event.onErrorEvent.errorCode
        val errorMessage = event.onErrorEvent.errorMessage

        // The (code, message) pair is passed to notifyErrorOccurred, and no local data is changed.
        notifyErrorOccurred(Pair(errorCode, errorMessage))

        Log.d(TAG, "RemoteSyncEventHandler: OnError - Error occurred in call log remote sync. Error code: $errorCode ,error message: $errorMessage")
    }

    override fun onUpdateItemComplete(event: RemoteSyncEventHandler.OnUpdateItemComplete) {
        Log.d(TAG, "RemoteSyncEventHandler: HandleOnUpdateItemComplete")
    }

    override fun onFetchConversationComplete(event: RemoteSyncEventHandler.OnFetchConversationComplete) {
        Log.d(TAG, "RemoteSyncEventHandler: HandleOnFetchConversationComplete")
    }

    override fun onUpdateItemsComplete(event: RemoteSyncEventHandler.OnUpdateItemsComplete) {
        Log.d(TAG, "RemoteSyncEventHandler: HandleOnUpdateItemsComplete")
    }

    override fun onConversationUpdate(event: RemoteSyncEventHandler.OnConversationUpdated) {
        Log.d(TAG, "RemoteSyncEventHandler: HandleOnConversationUpdated")
    }

    override fun onMessageCount(event: RemoteSyncEventHandler.OnMessageCount) {
        Log.d(TAG, "RemoteSyncEventHandler: OnMessageCount")
    }

    override fun onTimestampDelta(event: RemoteSyncEventHandler.OnTimestampDelta) {
        Log.d(TAG, "RemoteSyncEventHandler: HandleOnTimestampDelta")
        // Affects only conversions done after this point; items converted earlier used the
        // previous delta.
        clockDiff = event.timestampDeltaEvent.timestampDelta
    }

    private fun listenCallLogEvents() {
        // Subscribes on the io scheduler and handles each batch of added ids on the manager's
        // executor, the same executor that sends requests.
        compositeDisposable += callLogApi.observableOnCallLogAdded
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.from(RemoteSyncConnectionManager.remoteSyncExecutor))
            .subscribe({
                onCallLogAdded(it)
            }, {
                Log.e(TAG, "Throwable "+  it.message)
            })
    }

    /**
     * Every updated row is sent to the server as a read-state update, whatever field changed.
     */
    private fun listenCallLogUpdates() {
        compositeDisposable += callLogApi.observableOnCallLogUpdated
            .observeOn(Schedulers.from(RemoteSyncConnectionManager.remoteSyncExecutor))
            .subscribe({ updatedList ->
                remoteSyncCallHistoryUpdate(updatedList)
            }, {
                Log.e(TAG, "Error occured while listening to calllog update events. Error: $it")
            })
    }

    private fun listenToCallLogDeleted() {
        compositeDisposable += callLogApi.observableOnCallLogsDeleted
            .observeOn(Schedulers.from(RemoteSyncConnectionManager.remoteSyncExecutor))
            .subscribe({ deletedList ->
                remoteSyncCallHistoryDeleted(deletedList)
            }, {
                Log.e(TAG, "Error occured while listening to calllog delete events. Error: $it")
            })
    }

    /**
     * Each added id is loaded and forwarded only if the row is unsynced and belongs to the current
     * provisioning user, so rows written from server data, which already carry a server id, are
     * not sent back.
     */
    private fun onCallLogAdded(addedList: List<Long>) {

        for (id in addedList) {
            compositeDisposable.add(
                callLogApi.get(id)
                    .flatMap(onCallLogAddedMapper())
                    .subscribe({ callLogEntity ->
                        syncNewItem(callLogEntity)
                    }, {
                        Log.e(TAG, "Error occurred while listening to call log add events. Error: $it")
                    })
            )
        }

    }

    /**
     * Does nothing when no sync is registered under syncKey, so updates made while sync is off are
     * never sent.
     */
    private fun remoteSyncCallHistoryUpdate(updatedList: List<CallLogEntity>) {
        manager.getRemoteSyncByKey(syncKey)?.let { remoteSync ->
            updatedList.map { item ->
                toReadRequest(item, remoteSync)
            }.forEach {
                syncController.sendRequest(it, remoteSync)
            }
        }
    }

    /**
     * Same as the update path, but builds delete requests; rows deleted while no sync exists are
     * not reported later.
     */
    private fun remoteSyncCallHistoryDeleted(deletedList: List<CallLogEntity>) {
        manager.getRemoteSyncByKey(syncKey)?.let { remoteSync ->
            deletedList.map { item ->
                toDeleteRequest(item, remoteSync)
            }.forEach {
                syncController.sendRequest(it, remoteSync)
            }
        }
    }

    private fun syncNewItem(callLogEntity: CallLogEntity) {
        manager.getRemoteSyncByKey(syncKey)?.let { remoteSync ->
            val syncRequest = toSyncRequest(callLogEntity, remoteSync.sipRemoteSync)
            syncController.sendRequest(syncRequest, remoteSync)
        }

    }

    /**
     * The state starts at 0 and gets the call-type bits and then the feature bits. The third
     * argument is false here and true in toDeleteRequest, the only difference between the two
     * requests.
     */
    private fun toReadRequest(callLogEntity: CallLogEntity, sync: RemoteSync): SyncRequest.UpdateItemRequest {
        val state = setState(sync.sipRemoteSync, callLogEntity.callType, 0)

        return SyncRequest.UpdateItemRequest(
            callLogEntity.serverId,
            !callLogEntity.unread,
            false,
            setCallUtilizationState(sync.sipRemoteSync, callLogEntity.callType, state),
            callLogEntity.id.toString(),
            callLogEntity.durationSeconds
        )
    }

    private fun toDeleteRequest(callLogEntity: CallLogEntity, sync: RemoteSync): SyncRequest.UpdateItemRequest {
        val state = setState(sync.sipRemoteSync, callLogEntity.callType, 0)

        return SyncRequest.UpdateItemRequest(
            callLogEntity.serverId,
            !callLogEntity.unread,
            true,
            setCallUtilizationState(sync.sipRemoteSync, callLogEntity.callType, state),
            callLogEntity.id.toString(),
            callLogEntity.durationSeconds
        )
    }

    /**
     * Builds the server item for a local row. Example with username u, account domain d and number
     * 200: an OUTGOING call to remote domain d gets account and from sip:u@d, to 200 and source 1;
     * with remote domain e, to becomes 200@e.
     */
    private fun toSyncRequest(callLogEntity: CallLogEntity, sipRemoteSync: SipRemoteSync): SyncRequest.SyncItemRequest {
        val syncItem = Remotesync.RemoteSyncItem()
        syncItem.clientTimestamp = callLogEntity.date + clockDiff
        syncItem.itemRead = !callLogEntity.unread
        syncItem.itemDeleted = false
        syncItem.uniqueID = ""
        syncItem.clientID = callLogEntity.id.toString()
        // call history item type
        syncItem.itemType = 3

        syncItem.callHistory = Remotesync.RemoteSyncCallHistory()
        syncItem.callHistory.callDuration = callLogEntity.durationSeconds
        syncItem.callHistory.statusCode = 0
        syncItem.callHistory.remoteName = callLogEntity.remoteName

        // Call-type bits are set first and feature bits second, both on the item's current state
        // value.
        syncItem.state = setState(sipRemoteSync, callLogEntity.callType, syncItem.state)
        syncItem.state = setCallUtilizationState(sipRemoteSync, callLogEntity.callType, syncItem.state)

        // Conference items use the fixed conference account, put the dialled number in
        // associatedUri and the local username in to and associatedNumber, so toCallLogEntity
        // reads the number back from associatedUri.
        if (setOf(CallType.CONFERENCE_HOSTED, CallType.CONFERENCE).contains(callLogEntity.callType)) {
            syncItem.account = conferenceAccount
            syncItem.callHistory.associatedUri = callLogEntity.number
            syncItem.from = "conference"
            syncItem.callHistory.associatedNumber = callLogEntity.accountUsername
            syncItem.to = callLogEntity.accountUsername
            syncItem.callHistory.remoteName = callLogEntity.remoteName
        } else {
            val accountSipUri = "sip:${callLogEntity.accountUsername}@${callLogEntity.accountDomain}"
            syncItem.account = accountSipUri

            // item source: 1 = outbound, 0 = inbound
            if (callLogEntity.callType == CallType.OUTGOING) {
                syncItem.to = if (callLogEntity.remoteDomain == callLogEntity.accountDomain) {
                    callLogEntity.number
                } else {
                    "${callLogEntity.number}@${callLogEntity.remoteDomain}"
                }
                syncItem.from = accountSipUri
                syncItem.source = 1
            } else {
                syncItem.to = accountSipUri
                syncItem.from = "sip:${callLogEntity.number}@${callLogEntity.remoteDomainWithoutPort()}"
                syncItem.source = 0
            }

            if (callLogEntity.callType == CallType.FORWARDED) {
                syncItem.callHistory.associatedNumber = callLogEntity.forwardedTo
            }
        }

        return SyncRequest.SyncItemRequest(syncItem)
    }

    /**
     * Inverse of toSyncRequest. Example OUTGOING: to sip:200@d:5060 gives number 200 and remote
     * domain d. For a to without @ or :, such as 200, both substring calls return it whole, so
     * number is 200 and the domain comes from from.
     */
    private fun toCallLogEntity(
        item: Remotesync.RemoteSyncItem,
        sipRemoteSync: SipRemoteSync,
        revision: Long = 0
    ): CallLogEntity {
        val callType = getCallType(sipRemoteSync, item.state)
        val number: String
        val remoteDomain: String

        when (callType) {
            CallType.CONFERENCE_HOSTED,
            CallType.CONFERENCE -> {
                number = item.callHistory.associatedUri
                remoteDomain = ""
            }
            CallType.OUTGOING -> {
                // If the extracted number is empty, as for to sip:@d, the whole to string is kept
                // as the number.
                number = item.to.substringBefore('@').substringAfter(':').takeIf { it.isNotEmpty() } ?: item.to
                remoteDomain = if (item.to.contains('@')) {
                    item.to.substringAfter('@')
                } else {
                    item.from.substringAfter('@')
                }.substringBeforeLast(':')
            }
            else -> {
                // Inbound example: from sip:300@d:5060 gives number 300 and remote domain d;
                // substringBeforeLast leaves a domain without a colon unchanged.
                number = item.from.substringAfter(':').substringBefore('@')
                remoteDomain = item.from.substringAfter('@').substringBeforeLast(':')
            }
        }

        // The local account is found by comparing its sync string with item.account. When none
        // matches, username and domain become empty and accountNetwork becomes -1.
        val account = BriaGraph.accounts.getAccount { RemoteSyncUtil.createAccountSyncString(it.data) == item.account }
        // revision defaults to 0 for fetched items. isConference below is true only for
        // CONFERENCE_HOSTED, and an empty remote name falls back to the number.
        val forwardedTo = if (callType == CallType.FORWARDED) item.callHistory.associatedNumber else ""

        return CallLogEntity(
            date = (item.clientTimestamp - clockDiff),
            durationSeconds = item.callHistory.callDuration,
            callType = callType,
            number = number,
            remoteName = item.callHistory.remoteName.ifEmpty { number },
            accountUsername = account?.getStr(EAccountSetting.UserName) ?: "",
            accountDomain = account?.getStr(EAccountSetting.Domain) ?: "",
            accountNetwork = account?.id ?: -1,
            remoteDomain = remoteDomain,
            remoteDevice = "",
            isConference = callType == CallType.CONFERENCE_HOSTED,
            unread = !item.itemRead,
            forwardedTo = forwardedTo,
            provisioningUser = getProvisioningUser(),
            uniqueId = item.uniqueID,
            serverId = item.serverID,
            syncRevision = revision,
            deviceName = item.callHistory.primaryDeviceName
        )
    }

    /**
     * Without READ_PHONE_STATE the local hash is empty and the entity is left unchanged. Otherwise
     * an INCOMING call whose primary device hash differs becomes COMPLETED_ELSEWHERE.
     */
    private fun updateIfAnsweredElsewhere(entity: CallLogEntity, remoteHash: String, application: Application) {
        val hashedDeviceId = if (PermissionHandler.checkPermission(application, Manifest.permission.READ_PHONE_STATE)) {
            Utils.System.getHashedDeviceId(application)
        } else ""
        if (entity.callType == CallType.INCOMING &&
            hashedDeviceId.isNotBlank() &&
            hashedDeviceId != remoteHash
        ) {
         entity.callType = CallType.COMPLETED_ELSEWHERE
        }
    }

    // SDK call history type values
    private fun getCallType(sipRemoteSync: SipRemoteSync, state: Int): CallType {
        // Any value not listed, including 0, becomes INCOMING.
        return when (sipRemoteSync.GetCallHistoryTypeHelper(state)) {
            1 -> CallType.OUTGOING
            2 -> CallType.INCOMING
            3 -> CallType.MISSED
            4 -> CallType.FORWARDED
            5 -> CallType.COMPLETED_ELSEWHERE
            6 -> CallType.BLOCKED
            10 -> CallType.CONFERENCE
            11 -> CallType.CONFERENCE_HOSTED
            else -> CallType.INCOMING
        }
    }

    /**
     * Inverse of getCallType for every type except VOICE_MAIL, which is written with the OUTGOING
     * value and so comes back from the server as OUTGOING.
     */
    private fun setState(sipRemoteSync: SipRemoteSync, callType: CallType, state: Int): Int {
        return when (callType) {
            CallType.MISSED -> sipRemoteSync.SetCallHistoryTypeBitsHelper(3, state)
            CallType.INCOMING -> sipRemoteSync.SetCallHistoryTypeBitsHelper(2, state)
            CallType.BLOCKED -> sipRemoteSync.SetCallHistoryTypeBitsHelper(6, state)
            CallType.COMPLETED_ELSEWHERE -> sipRemoteSync.SetCallHistoryTypeBitsHelper(5, state)
            CallType.CONFERENCE -> sipRemoteSync.SetCallHistoryTypeBitsHelper(10, state)
            CallType.CONFERENCE_HOSTED -> sipRemoteSync.SetCallHistoryTypeBitsHelper(11, state)
            CallType.OUTGOING -> sipRemoteSync.SetCallHistoryTypeBitsHelper(1, state)
            CallType.FORWARDED -> sipRemoteSync.SetCallHistoryTypeBitsHelper(4, state)
            CallType.VOICE_MAIL -> sipRemoteSync.SetCallHistoryTypeBitsHelper(1, state)
        }
    }

    // Feature utilization bits: 16 = conference guest, 8 = conference host, 0 = none
    private fun setCallUtilizationState(sipRemoteSync: SipRemoteSync, callType: CallType, state: Int): Int {
        // Every type other than the two conference types writes 0.
        return when (callType) {
            CallType.CONFERENCE -> sipRemoteSync.SetCallFeatureUtilizationBitsHelper(
                16,
                state
            )
            CallType.CONFERENCE_HOSTED -> sipRemoteSync.SetCallFeatureUtilizationBitsHelper(
                8,
                state
            )
            else -> sipRemoteSync.SetCallFeatureUtilizationBitsHelper(
                0,
                state
            )
        }
    }

    /**
     * Empty when provisioning is off. Rows are compared with this value before upload, so rows
     * stored under another provisioning user are never sent.
     */
    private fun getProvisioningUser() =
        if (settings.getBool(ESetting.FeatureProvisioning)) settings.getStr(ESetting.ProvisioningUsername) else ""

    /**
     * Reads the URL and password at call time and lists every given SIP account plus the
     * conference account.
     */
    private fun createRemoteSyncData(sipAccountsList: List<Account>): RemoteSyncData {
        val url = BriaGraph.settings.getStr(ESetting.CallHistoryStrettoSyncUrl)
        val password = BriaGraph.settings.getStr(ESetting.CallHistoryStrettoSyncPassword)
        val remoteSyncData = RemoteSyncData(RemoteSyncKey(EAccountType.Sip, url))
        remoteSyncData.apply {
            accountType = EAccountType.Sip
            this.password = password
            sipAccountsList.forEach {
                accountSyncString.add(RemoteSyncUtil.createAccountSyncString(it.data))
            }
            accountSyncString.add(conferenceAccount)
        }
        return remoteSyncData
    }

    /**
     * Swallows each per-item delete result; onFetchRangeComplete logs once, on completion.
     */
    private val deleteSuccessHandler = { _: Unit -> }

    /**
     * New items acknowledged by the server: not deleted and not already on the server.
     */
    private val addFilter = { updateItem: Remotesync.RemoteSyncItemUpdate ->
        !updateItem.itemDeleted && !updateItem.preexists
    }

    /**
     * Produces nothing when no local row has the item's clientID, so that item is skipped.
     */
    private fun addItemMaybeMapper(event: RemoteSyncEventHandler.OnSyncItemsComplete) = { updateItem: Remotesync.RemoteSyncItemUpdate ->
        callLogApi.get(updateItem.clientID.toLong())
            .map { callLogEntity ->
                callLogEntity.serverId = updateItem.serverID
                callLogEntity.syncRevision = event.syncItemsCompleteEvent.revision
                callLogEntity
            }
    }

    private fun addUpdateResultMapper(callLogEntity: CallLogEntity) = { rowsAffected: Int ->
        Pair(callLogEntity, rowsAffected)
    }

    private val addSuccessMapper = { result: Pair<CallLogEntity, Int> ->
        "new call log successfully updated, id = ${result.first.id}, affected rows: ${result.second}"
    }

    private val deletedFilter = { updateItem: Remotesync.RemoteSyncItemUpdate ->
        updateItem.itemDeleted
    }

    private fun deletedResultMapper(updateItem: Remotesync.RemoteSyncItemUpdate) = { result: Unit ->
        Pair(updateItem, result)
    }

    private val deletedSuccessMapper = { result: Pair<Remotesync.RemoteSyncItemUpdate, Unit> ->
        "call log successfully was deleted, server id: ${result.first.serverID}"
    }

    /**
     * Same predicate as preexistUpdateLocalFilter; the two branches split later on whether a row
     * with the server id exists.
     */
    private val preexistDeleteLocalFilter = { updateItem: Remotesync.RemoteSyncItemUpdate ->
        !updateItem.itemDeleted && updateItem.preexists
    }

    private fun preexistDeleteLocalResultMapper(updateItem: Remotesync.RemoteSyncItemUpdate) = { callLogEntityList: List<CallLogEntity> ->
        Pair(updateItem, callLogEntityList)
    }

    /**
     * Keeps preexisting items that already have a local row with their server id.
     */
    private val preexistDeleteLocalNotNullFilter = { result: Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>> ->
        result.second.isNotEmpty()
    }

    /**
     * Only the first of several rows with the same server id is used.
     */
    private val preexistDeleteLocalNotNullMapper = { result: Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>> ->
        Pair(result.first, result.second.first())
    }

    /**
     * Saves the aligned row, then emits the original update item so the next step can find the
     * duplicate by its clientID.
     */
    private fun preexistDeleteLocalSingleMapper(module: RemoteSyncCallLogModule) = { result: Pair<Remotesync.RemoteSyncItemUpdate, CallLogEntity> ->
        module.callLogApi.update(result.second, false)
            .map { result.first }
    }

    private fun preexistDeleteLocalDeleteMapper(callLogEntity: CallLogEntity) = { result: Unit ->
        Pair(callLogEntity, result)
    }

    private val preexistDeleteLocalDeleteSuccessMapper = { result: Pair<CallLogEntity, Unit> ->
        "local pre existing call log deleted, id = ${result.first}, affected rows: ${result.second}"
    }

    private val preexistUpdateLocalFilter = { updateItem: Remotesync.RemoteSyncItemUpdate ->
        !updateItem.itemDeleted && updateItem.preexists
    }

    private fun preexistUpdateLocalResultMapper(updateItem: Remotesync.RemoteSyncItemUpdate) = { callLogEntityList: List<CallLogEntity> ->
        Pair(updateItem, callLogEntityList)
    }

    /**
     * Despite the name, passes only when no local row has the server id, the complement of
     * preexistDeleteLocalNotNullFilter.
     */
    private val preexistUpdateLocalNotNullFilter = { result: Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>> ->
        result.second.isEmpty()
    }

    private fun preexistUpdateLocalPairMapper(it: Pair<Remotesync.RemoteSyncItemUpdate, List<CallLogEntity>>) = { callLogEntity: CallLogEntity ->
        it.first to callLogEntity
    }

    private fun preexistUpdateLocalUpdateMapper(callLogEntity: CallLogEntity) = { rowsAffected: Int ->
        Pair(callLogEntity, rowsAffected)
    }

    private val preexistUpdateLocalSuccessMapper = { result: Pair<CallLogEntity, Int> ->
        "local pre existing call log updated, id = ${result.first}, affected rows: ${result.second}"
    }

    /**
     * Sets unread to the opposite of isRead on every row with this server id and saves them in one
     * update. No rows emits nothing.
     */
    private fun itemsUpdatedReadMapper(event: RemoteSyncEventHandler.OnItemsUpdated) = { serverId: Long ->
        callLogApi.getByServerId(serverId)
            .flatMapSingleElement { callLogs ->
                callLogs.forEach {
                    it.unread = !event.itemsUpdatedEvent.isRead
                }
                callLogApi.update(callLogs, false)
            }
            .toObservable()
    }

    private val addNotificationFilter = { updateItem: Remotesync.RemoteSyncItem ->
        !updateItem.itemDeleted
    }

    private fun addNotificationResultMapper(updateItem: Remotesync.RemoteSyncItem) = { callLogEntityList: List<CallLogEntity> ->
        Pair(updateItem, callLogEntityList)
    }

    /**
     * Passes only items with no local row for their server id, which are then inserted.
     */
    private val addNotificationNotNullFilter = { result: Pair<Remotesync.RemoteSyncItem, List<CallLogEntity>> ->
        result.second.isEmpty()
    }

    private val addNotificationNotNullMapper = { result: Pair<Remotesync.RemoteSyncItem, List<CallLogEntity>> ->
        result.first
    }

    private val addNotificationSuccessMapper = { id: Long ->
        "New call log successfully added, id = $id"
    }

    private val updateNotificationFilter = { updateItem: Remotesync.RemoteSyncItem ->
        !updateItem.itemDeleted
    }

    private fun updateNotificationResultMapper(updateItem: Remotesync.RemoteSyncItem) = { callLogEntityList: List<CallLogEntity> ->
        Pair(updateItem, callLogEntityList)
    }

    /**
     * Passes only items that already have a local row, which are then overwritten; this is the
     * complement of addNotificationNotNullFilter.
     */
    private val updateNotificationNotNullFilter = { result: Pair<Remotesync.RemoteSyncItem, List<CallLogEntity>> ->
        result.second.isNotEmpty()
    }

    private fun updateNotificationUpdateMapper(callLogEntity: CallLogEntity) = { rowsAffected: Int ->
        Pair(callLogEntity, rowsAffected)
    }

    private val updateNotificationSuccessMapper = { result: Pair<CallLogEntity, Int> ->
        "Call log successfully updated, id: ${result.first}, affected rows: ${result.second}"
    }

    private val removeNotificationFilter = { updateItem: Remotesync.RemoteSyncItem ->
        updateItem.itemDeleted
    }

    private fun removeNotificationResultMapper(updateItem: Remotesync.RemoteSyncItem) = { result: Unit ->
        Pair(updateItem, result)
    }

    private val removeNotificationSuccessMapper = { result: Pair<Remotesync.RemoteSyncItem, Unit> ->
        "Call log successfully deleted, server id: ${result.first.serverID}"
    }

    /**
     * Rows that already have a server id, or that belong to another provisioning user, give an
     * empty Maybe and are not uploaded.
     */
    private fun onCallLogAddedMapper() = { callLogEntity: CallLogEntity ->
        if (callLogEntity.serverId == 0L && callLogEntity.provisioningUser == getProvisioningUser()) {
            Maybe.just(callLogEntity)
        } else {
            Maybe.empty()
        }
    }

    companion object {
        const val REMOTE_SYNC__CALL_HISTORY_COUNT = 200
    }
}

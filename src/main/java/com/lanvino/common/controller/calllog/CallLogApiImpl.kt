/*
 * Call log data is served either from a local database DAO or from a BroadWorks-backed DAO, chosen
 * from settings, with every query exposed as an Rx stream on the io scheduler. At construction two
 * long-lived DAO subscriptions push the owner's full list and unread missed-call count into
 * behavior processors, and getAll and getCountOfUnreadMissedCalls read from those processors. When
 * the BroadWorks settings or the settings owner change, the DAO and owner are refreshed and those
 * subscriptions are torn down and rebuilt. Writes publish added, updated or deleted events through
 * serialized subjects only when syncMe is true.
 */
package com.lanvino.common.controller.calllog

import android.content.Context

import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.calllog.db.BwCallLogDao
import com.lanvino.common.controller.calllog.db.CallLogDao
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettingsOwner

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.EnumSet

class CallLogApiImpl constructor(
    private val context: Context,
    private val settings: Settings,
    private val broadWorksModule: BroadworksModule,
    private val bwServiceMgtController: BWServiceMgtController,
    private val rxSettingsOwner: RxSettingsOwner
) : CallLogApi {

    /**
     * Set again whenever either BroadWorks setting changes. Methods read it when called or
     * subscribed, so a stream started before a swap keeps using the old DAO.
     */
    internal var mCallLogDao: CallLogDao = getDao()
    /**
     * A null owner becomes the empty string, which is then passed as the owner filter to every
     * owner-scoped DAO query.
     */
    private var mOwner: String = settings.owner ?: ""
    private val composite = CompositeDisposable()

    /**
     * Created once and never recreated by resubscribe, so subscribers to getAll and
     * getCountOfUnreadMissedCalls keep their streams across DAO or owner changes and get the
     * latest value on subscribing.
     */
    private val mGetAllBehaviorProcessor = BehaviorProcessor.create<List<CallLogEntity>>()
    private val mGetCountOfUnreadMissedCallsBehaviorProcessor = BehaviorProcessor.create<Int>()

    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            // Picks the DAO again, because isBroadworksActive depends on
            // BroadWorksEnterpriseCallLog, and then rebuilds the subscriptions so the processors
            // are fed from the new source.
            if (changedSettings.contains(ESetting.BroadWorksEnabled)
                    || changedSettings.contains(ESetting.BroadWorksEnterpriseCallLog)) {
                Log.d(TAG, "ISettingsObserver::onSettingsChanged: BroadWorksEnabled and/or BroadWorksEnterpriseCallLog setting changed")
                mCallLogDao = getDao()
                resubscribe()
            }
        }
    }

    private val mSettingsOwnerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            val owner = settings.owner ?: ""
            Log.d(TAG, "ISettingsOwnerObserver::onOwnerChanged: old owner [$mOwner] -> new owner [$owner]")
            // Resubscribes only on a real change. For example, an owner that goes from null to
            // null compares "" with "" and is ignored.
            if (mOwner != owner) {
                mOwner = owner
                resubscribe()
            }
        }
    }

    /**
     * Serialized because onNext is called from io-scheduler work that may run on several threads
     * at once.
     */
    private val observableCallLogAdded: Subject<List<Long>> = PublishSubject.create<List<Long>>().toSerialized()
    private val observableCallLogUpdated: Subject<List<CallLogEntity>> = PublishSubject.create<List<CallLogEntity>>().toSerialized()
    internal val observableCallLogsDeleted: Subject<List<CallLogEntity>> = PublishSubject.create<List<CallLogEntity>>().toSerialized()

    override val observableOnCallLogAdded: Observable<List<Long>>
        get() = observableCallLogAdded

    override val observableOnCallLogUpdated: Observable<List<CallLogEntity>>
        get() = observableCallLogUpdated

    override val observableOnCallLogsDeleted: Observable<List<CallLogEntity>>
        get() = observableCallLogsDeleted

    init {
        Log.d(TAG, "init")
        subscribe()
    }

    /**
     * The id is emitted inside the callable. This happens after deleteRest has trimmed the stored
     * records to MAX_COUNT.
     */
    override fun put(entity: CallLogEntity, syncMe: Boolean): Single<Long> {
        return Single.fromCallable {
            val id = mCallLogDao.put(entity)
            mCallLogDao.deleteRest(MAX_COUNT)
            if (syncMe) {
                observableCallLogAdded.onNext(arrayListOf(id))
            }
            id
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Unlike put, the added event is sent in doOnSuccess. It carries the whole id list the DAO
     * returned for the batch.
     */
    override fun putAll(entities: List<CallLogEntity>, syncMe: Boolean): Single<List<Long>> {
        return Single.fromCallable {
            val ids = mCallLogDao.putAll(entities)
            mCallLogDao.deleteRest(MAX_COUNT)
            ids
        }.doOnSuccess {
            if (syncMe) {
                observableCallLogAdded.onNext(it)
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Returns the DAO's update count. The event carries the entities as passed in, not rows read
     * back from storage.
     */
    override fun update(entities: List<CallLogEntity>, syncMe: Boolean): Single<Int> {
        return Single.fromCallable {
            mCallLogDao.update(entities)
        }.doOnSuccess {
            if (syncMe) {
                observableCallLogUpdated.onNext(entities)
            }
        }.subscribeOn(Schedulers.io())
    }

    override fun update(entity: CallLogEntity, syncMe: Boolean): Single<Int> {
        return Single.fromCallable {
            mCallLogDao.update(entity)
        }.doOnSuccess {
            if (syncMe) observableCallLogUpdated.onNext(listOf(entity))
        }.subscribeOn(Schedulers.io())
    }

    override fun get(id: Long): Maybe<CallLogEntity> {
        return mCallLogDao
            .get(id, mOwner)
            .subscribeOn(Schedulers.io())
    }

    override fun getLast(callType: CallType): Maybe<CallLogEntity> {
        return mCallLogDao
            .getLast(callType, mOwner)
            .subscribeOn(Schedulers.io())
    }

    override fun getAll(): Flowable<List<CallLogEntity>> {
        return mGetAllBehaviorProcessor
            .subscribeOn(Schedulers.io())
            .onBackpressureLatest()
    }

    override fun getByServerId(serverId: Long): Maybe<List<CallLogEntity>> {
        return mCallLogDao
            .getByServerId(serverId, mOwner)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Takes one snapshot from the getAll processor. If no list has been emitted yet, this waits
     * for the first one. It falls back to an empty list only if the processor completes first.
     */
    override fun delete(entities: List<CallLogEntity>, syncMe: Boolean): Single<Unit> {
        return getAll()
            .first(listOf())
            .map(DeleteFirstMapper(entities))
            .flatMap(DeleteEntitiesFlatMapper(this, syncMe))
    }

    override fun delete(entity: CallLogEntity, syncMe: Boolean): Single<Unit> {
        // If no record has this id, the Maybe is empty, and flatMapSingle then fails with
        // NoSuchElementException.
        return get(entity.id).flatMapSingle(DeleteEntityFlatMapper(this, syncMe, entity))
    }

    override fun delete(callTypes: Array<CallType>, syncMe: Boolean): Single<Unit> {
        return getAll()
            .first(listOf())
            .map(DeleteTypesMapper(callTypes))
            .flatMap(DeleteTypesFlatMapper(this, syncMe))
    }

    override fun deleteAll(syncMe: Boolean): Single<Unit> {
        return getAll()
            .first(listOf())
            .flatMap(DeleteAllFlatMapper(this, syncMe))
    }

    /**
     * The deleted event is sent before the deletion runs. delete is called with syncMe false so
     * that this method's event is the only one sent. An empty lookup completes without deleting
     * anything.
     */
    override fun deleteByServerId(serverId: Long, syncMe: Boolean): Maybe<Unit> {
        return getByServerId(serverId)
            .flatMap {
                if (syncMe) {
                    observableCallLogsDeleted.onNext(it)
                }

                delete(it, false).toMaybe()
            }
    }

    /**
     * Reads the owner's records once and sets unread to false on the returned objects. It then
     * marks them read in storage and sends those objects as an update event.
     */
    override fun markAllRead(): Single<Unit> {
        return mCallLogDao
            .getAll(mOwner)
            .first(listOf())
            .map(MarkAllReadMapper)
            .map {
                it.forEach {
                    it.unread = false
                }

                it
            }
            .doOnSuccess {
                mCallLogDao.markAllRead(mOwner)
                observableCallLogUpdated.onNext(it)
            }
            .map { Unit }
            .subscribeOn(Schedulers.io())
    }

    override fun getCountOfUnreadMissedCalls(): Flowable<Int> {
        return mGetCountOfUnreadMissedCallsBehaviorProcessor
            .subscribeOn(Schedulers.io())
            .onBackpressureLatest()
    }

    /**
     * Follows the owner from rxSettingsOwner rather than mOwner. switchMap drops the previous
     * owner's query as soon as a new owner arrives, and LATEST keeps only the newest owner under
     * backpressure.
     */
    override fun getUnreadMissedCalls(): Flowable<List<CallLogEntity>> {
        return rxSettingsOwner
            .behaviorObservable
            .toFlowable(BackpressureStrategy.LATEST)
            .observeOn(Schedulers.io())
            .switchMap { mCallLogDao.getUnreadMissedCalls(it) }
    }

    override fun getCount(): Single<Int> {
        return mCallLogDao.getCount(mOwner).subscribeOn(Schedulers.io())
    }

    /**
     * Observers are detached before disposal so that a late settings change cannot call
     * resubscribe. Unlike clear, dispose leaves the composite unusable, so this instance cannot
     * subscribe again.
     */
    override fun destroy() {
        Log.d(TAG, "destroy")
        unsubscribe()
        composite.dispose()
        CallLogDatabase.destroy()
    }

    private fun getDao(): CallLogDao {
        val isBroadworksActive = isBroadworksActive()
        Log.d(TAG, "getDao: broadworksActive = $isBroadworksActive")
        // For example, if BroadWorks is fully enabled and BroadWorksEnterpriseCallLog is true, the
        // result is a new BwCallLogDao. If either is false, it is the database DAO.
        return if (!isBroadworksActive) CallLogDatabase.get(context).callLogDao() else BwCallLogDao(
            settings,
            broadWorksModule,
            bwServiceMgtController
        )
    }

    private fun isBroadworksActive() = broadWorksModule.isBroadworksFullEnabled && settings.getBool(
        ESetting.BroadWorksEnterpriseCallLog
    )

    /**
     * Uses the current mCallLogDao and mOwner, so both must be set before this is called. The
     * settings observer is attached only for the two BroadWorks settings it checks.
     */
    private fun subscribe() {
        composite += mCallLogDao.getAll(mOwner).subscribeBy(
            onError = AllErrorHandler(mGetAllBehaviorProcessor),
            onComplete = AllCompleteHandler(mGetAllBehaviorProcessor),
            onNext = AllNextHandler(mGetAllBehaviorProcessor)
        )

        composite += mCallLogDao.getCountOfUnreadMissedCalls(mOwner).subscribeBy(
            onError = UnreadCountErrorHandler(mGetCountOfUnreadMissedCallsBehaviorProcessor),
            onComplete = UnreadCountCompleteHandler(mGetCountOfUnreadMissedCallsBehaviorProcessor),
            onNext = UnreadCountNextHandler(mGetCountOfUnreadMissedCallsBehaviorProcessor)
        )

        settings.attachWeakObserver(
            mSettingsObserver,
            EnumSet.of(ESetting.BroadWorksEnabled, ESetting.BroadWorksEnterpriseCallLog)
        )
        settings.attachWeakOwnerObserver(mSettingsOwnerObserver)
    }

    /**
     * clear disposes the current DAO subscriptions but keeps the composite usable for the next
     * subscribe.
     */
    private fun unsubscribe() {
        settings.detachObserver(mSettingsObserver)
        settings.detachOwnerObserver(mSettingsOwnerObserver)
        composite.clear()
    }

    /**
     * The order matters: the old DAO streams stop feeding the processors before the new ones
     * start, and observers are not attached twice.
     */
    private fun resubscribe() {
        unsubscribe()
        subscribe()
    }

    companion object {
        private const val TAG = "CallLogApiImpl"
        // Maximum number of call log records kept after an insert
        private const val MAX_COUNT = 200
    }
}

/*
 * Builds the flatMap steps that delete call-log rows through the DAO. DeleteEntitiesFlatMapper
 * does the work, and the type, all and single-entity mappers reuse it. The delete and its notice
 * run in one callable on the io scheduler. So the notice follows only a delete that returned, and
 * a DAO error reaches the Single instead.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.util.Log

import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/** Deletes the given rows on the io scheduler; with `syncMe` publishes them as deleted. */
internal open class DeleteEntitiesFlatMapper(
    private val api: CallLogApiImpl,
    private val syncMe: Boolean
) : Function<List<CallLogEntity>, Single<Unit>> {
    override fun apply(entities: List<CallLogEntity>): Single<Unit> {
        return Single.fromCallable {
            api.mCallLogDao.delete(entities)
            if (syncMe) {
                api.observableCallLogsDeleted.onNext(entities)
            }
        }.subscribeOn(Schedulers.io())
    }
}

/**
 * Behaves exactly like its parent; only the type differs.
 */
internal class DeleteTypesFlatMapper(api: CallLogApiImpl, syncMe: Boolean) : DeleteEntitiesFlatMapper(api, syncMe)

internal class DeleteAllFlatMapper(api: CallLogApiImpl, syncMe: Boolean) : DeleteEntitiesFlatMapper(api, syncMe)

/** Deletes the stored row found for [entity]. */
internal class DeleteEntityFlatMapper(
    api: CallLogApiImpl,
    syncMe: Boolean,
    private val entity: CallLogEntity
) : Function<CallLogEntity, Single<Unit>> {
    /**
     * Deletes the stored row it is given, not entity; entity only supplies the id for the log.
     */
    private val deleter = DeleteEntitiesFlatMapper(api, syncMe)

    override fun apply(stored: CallLogEntity): Single<Unit> {
        Log.d(TAG, "delete: id = ${entity.id}")
        return deleter.apply(listOf(stored))
    }

    companion object {
        private const val TAG = "DeleteEntityFlatMapper"
    }
}

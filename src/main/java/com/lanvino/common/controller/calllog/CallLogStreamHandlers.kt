package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType

import io.reactivex.functions.Function
import io.reactivex.processors.BehaviorProcessor

/** Forwards the DAO's getAll stream to the shared processor. */
internal class AllNextHandler(private val processor: BehaviorProcessor<List<CallLogEntity>>) : (List<CallLogEntity>) -> Unit {
    override fun invoke(entities: List<CallLogEntity>) = processor.onNext(entities)
}

internal class AllErrorHandler(private val processor: BehaviorProcessor<List<CallLogEntity>>) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) = processor.onError(t)
}

internal class AllCompleteHandler(private val processor: BehaviorProcessor<List<CallLogEntity>>) : () -> Unit {
    override fun invoke() = processor.onComplete()
}

/** Forwards the DAO's unread-missed-calls count to the shared processor. */
internal class UnreadCountNextHandler(private val processor: BehaviorProcessor<Int>) : (Int) -> Unit {
    override fun invoke(count: Int) = processor.onNext(count)
}

internal class UnreadCountErrorHandler(private val processor: BehaviorProcessor<Int>) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) = processor.onError(t)
}

internal class UnreadCountCompleteHandler(private val processor: BehaviorProcessor<Int>) : () -> Unit {
    override fun invoke() = processor.onComplete()
}

/** Keeps the rows of the snapshot that have the id of one of [entities]. */
internal class DeleteFirstMapper(private val entities: List<CallLogEntity>) : Function<List<CallLogEntity>, List<CallLogEntity>> {
    override fun apply(snapshot: List<CallLogEntity>): List<CallLogEntity> {
        val ids = entities.mapTo(HashSet()) { it.id }
        return snapshot.filter { it.id in ids }
    }
}

/** Keeps the rows of the snapshot whose type is one of [callTypes]. */
internal class DeleteTypesMapper(private val callTypes: Array<CallType>) : Function<List<CallLogEntity>, List<CallLogEntity>> {
    override fun apply(snapshot: List<CallLogEntity>): List<CallLogEntity> = snapshot.filter { it.callType in callTypes }
}

/** Keeps the unread rows: only they change when all are marked read. */
internal object MarkAllReadMapper : Function<List<CallLogEntity>, List<CallLogEntity>> {
    override fun apply(snapshot: List<CallLogEntity>): List<CallLogEntity> = snapshot.filter { it.unread }
}

/*
 * Sets a call log entity's unread flag from the read flag of the items-updated event held by the
 * lookup.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity

import io.reactivex.functions.Function

    /**
     * Applies the unread property to an entity.
     *
     * @property lookup [ItemsUpdatedLookup]
     */
    internal class ApplyReadState(
            private val lookup: ItemsUpdatedLookup
    ) : Function<CallLogEntity, CallLogEntity> {

        /**
         * The same instance is changed in place and returned, with unread set to the inverse of
         * isRead.
         */
        override fun apply(entity: CallLogEntity): CallLogEntity {
            entity.apply { unread = !lookup.event.itemsUpdatedEvent.isRead }
            return entity
        }
    }

/*
 * Consumes a Unit completion value and performs no action.
 */
package com.lanvino.common.controller.remotesync.callhistory

import io.reactivex.functions.Consumer

import kotlin.Unit

internal object FetchRangeCompleteConsumer : Consumer<Unit> {

    override fun accept(unit: Unit) { }
}

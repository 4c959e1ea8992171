/*
 * A function object whose call shuts down the given CallLogApi through destroy.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.CallLogApi

internal object CallLogApiShutdown : (CallLogApi) -> Unit {
    override fun invoke(api: CallLogApi) = api.destroy()
}

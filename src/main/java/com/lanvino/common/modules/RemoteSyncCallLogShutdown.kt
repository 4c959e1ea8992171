/*
 * A function object that shuts down a RemoteSyncCallLogModule by calling destroyInstance, not
 * destroy.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.remotesync.callhistory.RemoteSyncCallLogModule

internal object RemoteSyncCallLogShutdown : (RemoteSyncCallLogModule) -> Unit {
    override fun invoke(module: RemoteSyncCallLogModule) = module.destroyInstance()
}

/*
 * Pass-through controller that hands each request straight to the given send function and returns
 * that function's id or null, while returning responses unchanged.
 */
package com.lanvino.common.controller.remotesync.newremotesync

class DefaultRequestController : SyncRequestController {
    override fun processRequest(
        request: SyncRequestNew,
        sync: RemoteSyncConnection,
        sendFunc: (SyncRequestNew) -> Long?
    ): Long? = sendFunc(request)

    override fun processResponse(
        response: RemoteSyncResponse,
        sync: RemoteSyncConnection,
        sendFunc: (SyncRequestNew) -> Long
    ): RemoteSyncResponse = response
}

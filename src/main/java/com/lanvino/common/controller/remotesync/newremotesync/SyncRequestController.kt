/*
 * Hooks run around outgoing requests and incoming responses; each gets the connection and a send
 * function for issuing further requests.
 */
package com.lanvino.common.controller.remotesync.newremotesync

interface SyncRequestController {
    fun processRequest(request: SyncRequestNew, sync: RemoteSyncConnection, sendFunc: (SyncRequestNew) -> Long?): Long?
    fun processResponse(response: RemoteSyncResponse, sync: RemoteSyncConnection, sendFunc: (SyncRequestNew) -> Long): RemoteSyncResponse
}

/*
 * Declares the contract for remote sync requests sent through SipRemoteSync.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import com.rendator.sdk.SipRemoteSync

abstract class SyncRequestNew
{
    abstract fun send(sync: SipRemoteSync): Long
}

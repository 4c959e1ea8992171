/*
 * Creates RemoteSyncCallLogModule and registers it with RemoteSyncCallLogShutdown. It first
 * resolves the current SIP stack manager, then gets the remote-sync API for that manager's
 * sipPhone.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.remotesync.callhistory.RemoteSyncCallLogModule
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.rendator.sdk.SipRemoteSyncApi

internal object RemoteSyncCallLogProvider : (() -> RemoteSyncCallLogModule)
{
	override fun invoke(): RemoteSyncCallLogModule
	{
		// blockingFirst stops the calling thread until the observable emits a manager.
		val sipStackManager = SipStackManagerInstanceObservable.getObservable().blockingFirst()
		return BriaGraph.registerForShutdown(
				RemoteSyncCallLogModule(BriaGraph.application,
										BriaGraph.accounts,
										BriaGraph.callLogApi,
										BriaGraph.settings,
										SipRemoteSyncApi.get(sipStackManager.sipPhone)),
				RemoteSyncCallLogShutdown)
	}
}

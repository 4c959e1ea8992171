/*
 * Builds a new PttConversations on each call without registering it for shutdown. It gets the SIP
 * stack manager as an observable, not a resolved instance, along with settings, accounts and the
 * push-to-talk call log.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

internal object PttConversationsProvider : (() -> PttConversations)
{
	override fun invoke(): PttConversations
	{
		return PttConversations(BriaGraph.application,
								SipStackManagerInstanceObservable.getObservable(),
								BriaGraph.settings,
								BriaGraph.toaster,
								BriaGraph.phoneCtrl,
								BriaGraph.accountsRx,
								BriaGraph.accounts,
								BriaGraph.rxSettings,
								BriaGraph.pttCallLog,
								BriaGraph.systemServices)
	}
}

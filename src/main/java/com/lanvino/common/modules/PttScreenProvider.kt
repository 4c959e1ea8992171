/*
 * Creates PttScreen, which depends on the graph's pttConversations and permission checker.
 */
package com.lanvino.common.modules

import com.lanvino.common.pushtotalk.PttScreen

internal object PttScreenProvider : () -> PttScreen
{
	override fun invoke(): PttScreen
	{
		return PttScreen(BriaGraph.application, BriaGraph.permissionChecker, BriaGraph.systemServices, BriaGraph.pttConversations)
	}
}

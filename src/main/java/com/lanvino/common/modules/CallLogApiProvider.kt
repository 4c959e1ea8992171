/*
 * Builds CallLogApiImpl from graph dependencies and pairs it with CallLogApiShutdown through
 * BriaGraph.registerForShutdown. It returns whatever that registration call yields.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.CallLogApiImpl

internal object CallLogApiProvider : (() -> CallLogApiImpl)
{
	override fun invoke(): CallLogApiImpl
	{
		return BriaGraph.registerForShutdown(
				CallLogApiImpl(
						BriaGraph.application,
						BriaGraph.settings,
						BriaGraph.broadWorksModule,
						BriaGraph.bwServiceMgtController,
						BriaGraph.rxSettingsOwner),
				CallLogApiShutdown)
	}
}

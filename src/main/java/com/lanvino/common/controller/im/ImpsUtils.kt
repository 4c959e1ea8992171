package com.lanvino.common.controller.im

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph

/** PLACEHOLDER until the IM data branch lands its ImpsUtils. */
object ImpsUtils {
	@JvmStatic
	fun isImpsFeatureEnabled() = BriaGraph.settings.getBool(ESetting.FeatureImps)

	@JvmStatic
	fun isImpsEnabled() = BriaGraph.settings.getBool(ESetting.ImPresence)
}

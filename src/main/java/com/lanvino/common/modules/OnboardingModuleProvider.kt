/*
 * Creates OnboardingModule with the push message observable and device, then registers it for
 * shutdown with OnboardingModuleShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.onboarding.OnboardingModule

internal object OnboardingModuleProvider : (() -> OnboardingModule)
{
	override fun invoke(): OnboardingModule
	{
		return BriaGraph.registerForShutdown(OnboardingModule(BriaGraph.application, BriaGraph.settings, PushMessageDispatcher.observable, BriaGraph.device), OnboardingModuleShutdown)
	}
}

/*
 * A function object whose call tears down the given OnboardingModule through destroy.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.onboarding.OnboardingModule

internal object OnboardingModuleShutdown : (OnboardingModule) -> Unit {
	override fun invoke(module: OnboardingModule) = module.destroy()
}

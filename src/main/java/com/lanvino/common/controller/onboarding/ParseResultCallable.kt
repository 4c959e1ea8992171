/*
 * Wraps the module's XML parsing as a Callable so the flatMap stages can run it through
 * Observable.fromCallable.
 */
package com.lanvino.common.controller.onboarding

import android.util.Log
import java.util.concurrent.Callable

internal class ParseResultCallable(private val module: OnboardingModule, private val stringResult: String) : Callable<OnboardingData?> {

    /**
     * Logs the raw response, then returns the parsed data, or null when parsing fails.
     */
    override fun call(): OnboardingData? {
        Log.i(OnboardingModule.TAG, "Server response result= $stringResult")
        return module.parseResultToOnboardingData(stringResult)
    }

}

/*
 * Turns device-registration results and network changes into Events for the Airatel screen. It
 * also exposes the onboarding module's registration state and the failure page from settings.
 * Registration starts through registerAiratelDevice, and its outcome comes back through
 * onRegisterDeviceResult. Both collaborators are read from BriaGraph on each access rather than
 * kept in fields.
 */
package com.lanvino.voip.ui.login.onboarding

import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

class AiratelWebViewPresenter : OnboardingWebViewPresenter() {

    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val onboardingCtrl: OnboardingModule
        get() = BriaGraph.onboardingModule

    /**
     * A false result fires SHOW_ERROR_MESSAGE. A true result fires DISMISS_PROGRESS_DIALOG, which
     * is the body of the else branch despite the blank line between them.
     */
    override fun onRegisterDeviceResult(result: Boolean) {

        if (!result) {
            // Show an error message and go to error url
            firePresenterEvent(Events.SHOW_ERROR_MESSAGE)
        } else

        firePresenterEvent(Events.DISMISS_PROGRESS_DIALOG)
    }

    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
        // Network connected
        firePresenterEvent(Events.NETWORK_CONNECTED)
    }

    override fun onNetworkDisconnected() {
        // Network disconnected
        firePresenterEvent(Events.NETWORK_DISCONNECTED)
    }

    /**
     * Read from settings on each access; the screen loads this page after a failed registration.
     */
    internal val airatelErrorPage: String
        get() = settings.getStr(ESetting.DeviceRegistrationFailedUrl)

    /**
     * The screen checks this on create to decide between showing the progress dialog and loading a
     * page.
     */
    internal val isOnboardingInProgress: Boolean
        get() = onboardingCtrl.isRegisterDeviceInProgress()

    internal val isOnboardingComplete: Boolean
        get() = onboardingCtrl.isRegisterDeviceComplete()

    enum class Events : IPresenterEventTypeEnum {
        DISMISS_PROGRESS_DIALOG,
        SHOW_ERROR_MESSAGE,
        NETWORK_CONNECTED,
        NETWORK_DISCONNECTED
    }

    internal fun registerAiratelDevice() {
        onboardingCtrl.registerDevice()
    }

}

/*
 * Stores the provisioning data that the LuckyMobile web page passes back, writing the server URL
 * and the login credentials into settings. Settings are read from BriaGraph on each access. The
 * companion holds the URL schemes and query keys that the screen matches against intercepted
 * links.
 */
package com.lanvino.voip.ui.login.onboarding

import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph

class LuckyMobileWebViewPresenter : OnboardingWebViewPresenter() {

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    private val provisioning: IProvisioning
        get() = BriaGraph.provisioning

    fun storeProvisioningServerUrl(url: String) {
        settings.set(ESetting.ProvisioningServerUrl, url)
    }

    /**
     * Writes the three values one after another with no checks; the screen calls it only when both
     * username and password are non-empty.
     */
    fun storeResponseData(username: String, password: String, rememberPassword: Boolean) {
        settings.set(ESetting.ProvisioningUsername, username)
        settings.set(ESetting.ProvisioningPassword, password)
        settings.set(ESetting.ProvisioningRememberPassword, rememberPassword)
    }

    companion object {
        /**
         * Scheme for links that carry credentials and a server URL, unlike WEBVIEW_SCHEME, whose
         * links steer the web view itself.
         */
        internal val PROV_SCHEME = "luckyprov"
        internal val WEBVIEW_SCHEME = "luckymobile"
        internal val OPEN_URL = "open_url"
        internal val PROV_SERVER_URL = "url"
        internal val RESTART = "restart"
        internal val REDIRECT = "redirect"
    }
}

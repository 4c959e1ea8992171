/*
 * Runs the onboarding web page flow behind the screen: it supplies the onboarding URL, the loading
 * page string and the HTML of the failed-to-connect page. It also starts a provisioning login when
 * stored credentials allow one. onCreate attaches it as a weak observer of the onboarding module
 * and the network module, and onDestroy detaches it from both. A successful device registration
 * leads to a login attempt. A network disconnect fires FIRE_ERROR_PAGE with the failed page HTML
 * as data, which the screen loads into its web view.
 */
package com.lanvino.voip.ui.login.onboarding

import android.support.annotation.MainThread
import android.support.annotation.RawRes
import android.text.TextUtils
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import java.io.IOException
import kotlin.io.use
import kotlin.text.Charsets

open class OnboardingWebViewPresenter : AbstractPresenter(), OnboardingModule.IObserver, INetworkObserver {
    /**
     * Set in onCreate; until then it is null and the ?. calls in onDestroy do nothing.
     */
    private var mNetworkModule: NetworkModule? = null

    private fun getSettings(): ISettingsReader<ESetting> {
        return BriaGraph.settings
    }

    private fun getOnboardingCtrl(): OnboardingModule {
        return BriaGraph.onboardingModule
    }

    private fun getProvisioning(): IProvisioning {
        return BriaGraph.provisioning
    }

    /** @return The branded URL from setting UrlToOnboardingWebPage
     */
    fun getUrlToLoad(): String {
        // The raw setting value is passed through branding first, so the returned URL can differ
        // from the stored one.
        return LocalString.getBrandedString(
                context,
                getSettings().getStr(ESetting.UrlToOnboardingWebPage)
        )
    }

    fun getLoadingPage(): String {
        return getString(R.string.LocalConnectingHtmlPage)
    }

    /**
     * @return HTML code from resource onboarding_failedtoconnect
     */
    fun getFailedPage(): String {
        return getResourcePage(R.raw.onboarding_failedtoconnect)
    }

    @MainThread
    override fun onCreate() {
        super.onCreate()
        mNetworkModule = BriaGraph.networkModule
        // The observers are weak, and the detach calls in onDestroy must mirror these two
        // attaches.
        getOnboardingCtrl().getObservable().attachWeakObserver(this)
        mNetworkModule?.attachWeakObserver(this)
    }

    @MainThread
    override fun onDestroy() {
        super.onDestroy()
        getOnboardingCtrl().getObservable().detachObserver(this)
        mNetworkModule?.detachObserver(this)
    }

    /**
     * @return true if we actually attempted to login, false = had some missing params: server/login/pass
     */
    fun attemptToLogIn(): Boolean {
        val user = getSettings().getStr(ESetting.ProvisioningUsername)
        val pass = getSettings().getStr(ESetting.ProvisioningPassword)
        val serverUrl = getSettings().getStr(ESetting.ProvisioningServerUrl)
        // TextUtils.isEmpty treats null and "" alike, so all three must be non-empty. For example,
        // user "a", pass "" and any server URL skips the login and returns false.
        if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass) && !TextUtils.isEmpty(serverUrl)) {
            getProvisioning().logIn(user, pass, serverUrl)
            return true
        } else {
            // The password is masked as "***" when present and left blank when empty, so it is
            // never logged.
            debug(
                    "[Onboarding] attemptToLogIn(): Parameters missing. "
                            + "\nUsername: "
                            + user
                            + "\nPassword: "
                            + (if (TextUtils.isEmpty(pass)) "" else "***")
                            + "\nServer URL: "
                            + serverUrl
            )
            return false
        }
    }

    /**
     * @return html content as string
     */
    private fun getResourcePage(@RawRes resourceId: Int): String {
        var errorPage = ""
        try {
            // The buffer is sized from available() and decoded as UTF-8. On IOException the error
            // is logged and "" is returned instead of the page.
            resources.openRawResource(resourceId).use { inputStream ->
                val bytes = ByteArray(inputStream.available())
                inputStream.read(bytes)
                errorPage = String(bytes, Charsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.e(TAG, "[Onboarding] getErrorPage(): Unable to get the error page.", e)
        }
        return errorPage
    }

    /**
     * The single event carries the failed page HTML as its data; the screen's onPresenterEvent
     * loads it.
     */
    enum class Events private constructor(): IPresenterEventTypeEnum {
        FIRE_ERROR_PAGE,

    }

    /**
     * Only a successful registration triggers a login, and the returned Boolean from
     * attemptToLogIn is ignored here.
     */
    override fun onRegisterDeviceResult(result: Boolean) {
        if (result) {
            attemptToLogIn()
        }
    }

    /**
     * Reconnecting does nothing; the error page stays until something else loads a page.
     */
    override fun onNetworkConnected(
        conType: INetworkObserver.ENetworkType,
        cellType: INetworkObserver.EMobileType
    ) {
    }

    override fun onNetworkDisconnected() {
        firePresenterEvent(Events.FIRE_ERROR_PAGE, getFailedPage())
    }

    internal fun networkAvailable(): Boolean {
        // Reads the module from BriaGraph, not mNetworkModule, so it gives an answer even before
        // onCreate has run.
        return BriaGraph.networkModule.connectionType != INetworkObserver.ENetworkType.NONE
    }

    companion object {
        /**
         * Tag for the error log in getResourcePage.
         */
        private var TAG = "OnboardingWebViewPresenter"
    }
}

/*
 * Runs the LuckyMobile onboarding web page and acts on the links it tries to open.
 * Provisioning-scheme links carry a server URL and credentials, which are stored through the
 * presenter before a login attempt. Web-view-scheme links trigger a redirect, open an external
 * app, or restart the page. Links with any other scheme get no handling here. Page start and
 * finish toggle the progress bar, and the screen orientation is locked on create and released on
 * destroy.
 */
package com.lanvino.voip.ui.login.onboarding

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.util.Utils
import com.lanvino.voip.R

@Layout(R.layout.onboarding_web_view_screen)
class LuckyMobileWebViewScreen : OnboardingWebViewScreen<LuckyMobileWebViewPresenter>() {
    override fun getPresenterClass(): Class<LuckyMobileWebViewPresenter>
        = LuckyMobileWebViewPresenter::class.java

    @SuppressLint("MissingSuperCall", "RxLeakedSubscription", "RxSubscribeOnError")
    override fun onCreate(savedState: Bundle?) {
        // Paired with the reset to unspecified in onDestroy; changing one without the other leaves
        // the activity locked.
        activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

        mWebView!!.loadUrl(presenter!!.getUrlToLoad())

        mWebView!!.overrideUrlObservable?.subscribe { s ->
            debug("Lucky shouldOverrideUrlLoading Url: ${s.substringBefore('?')}")
            val uri = Uri.parse(s)
            if (uri != null) {
                if (uri.scheme?.equals(LuckyMobileWebViewPresenter.PROV_SCHEME) == true) {
                    val username = uri.getQueryParameter(OnboardingModule.USERNAME_QUERY_KEY)
                    val password = uri.getQueryParameter(OnboardingModule.PASSWORD_QUERY_KEY)
                    val serverUrl = uri.getQueryParameter(LuckyMobileWebViewPresenter.PROV_SERVER_URL)

                    // The server URL is stored even when the credentials are missing or empty.
                    if (serverUrl != null && !serverUrl.isEmpty()) {
                        presenter!!.storeProvisioningServerUrl(serverUrl)
                    }

                    // Logs only whether a password is present, never its value.
                    debug("[Lucky Onboarding]: Scheme: " + uri.scheme + " Username: " + username + " Password set: " + !password.isNullOrEmpty())
                    // A login attempt happens only when both values are non-empty; otherwise the
                    // link ends after any server URL has been stored.
                    if (username != null && username.length > 0 && password != null && password.length > 0) {
                        presenter!!.storeResponseData(username, password, true)
                        presenter!!.attemptToLogIn()
                    }

                    return@subscribe
                } else if (uri.scheme?.equals(LuckyMobileWebViewPresenter.WEBVIEW_SCHEME) == true) {
                    val openUrl = uri.getQueryParameter(LuckyMobileWebViewPresenter.OPEN_URL)
                    val redirect = uri.getQueryParameter(LuckyMobileWebViewPresenter.REDIRECT)
                    // The order matters: redirect wins over open_url, and restart is checked last.
                    // For example, a redirect value R loads R + "/?id=" + the hashed device ID
                    // after history and cache are cleared.
                    if (redirect != null && !redirect.isEmpty()) {
                        mProgressBar!!.visibility = View.GONE
                        mWebView?.clearHistory()
                        mWebView?.clearCache(true)
                        val url = redirect + "/?id=" + Utils.System.getHashedDeviceId(activity)
                        mWebView?.loadUrl(url)
                        return@subscribe
                    } else if (openUrl != null && !openUrl.isEmpty()) {
                        val uri = Uri.parse(openUrl)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivityIfHandled(intent)
                        return@subscribe
                    } else if (s.contains(LuckyMobileWebViewPresenter.RESTART)) {
                        mProgressBar!!.visibility = View.GONE
                        mWebView?.clearHistory()
                        mWebView?.clearCache(true)
                        mWebView?.loadUrl(presenter!!.getUrlToLoad())
                        return@subscribe
                    }
                }
            }
        }

        mWebView?.loadPageStartedObservable?.subscribe {
            mProgressBar?.visibility = View.VISIBLE
        }

        mWebView?.loadPageFinishedObservable?.subscribe {
            mProgressBar?.visibility = View.GONE
        }
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)

        // Releases the lock set in onCreate.
        activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}

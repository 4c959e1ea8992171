/*
 * Shows the Airatel onboarding web page and holds it behind a progress dialog while device
 * registration runs. On create it either shows the dialog, when registration is already in
 * progress, or loads the presenter's URL. It then subscribes to link overrides and to page start
 * and finish, which drive the progress bar. Later presenter Events choose between the normal URL,
 * the error page and the loading page. A network connection starts registration again when it is
 * not yet complete.
 */
package com.lanvino.voip.ui.login.onboarding

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.MainThread
import android.view.View
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import java.util.Locale

@Layout(R.layout.onboarding_web_view_screen)
class AiratelWebViewScreen : OnboardingWebViewScreen<AiratelWebViewPresenter>() {

    companion object {
        /**
         * Request code given to showDialog and dismissDialog; createDialog matches on it to build
         * the progress dialog.
         */
        private val DIALOG_PROGRESS = 0xd00087
    }

    override fun getPresenterClass(): Class<AiratelWebViewPresenter>
        = AiratelWebViewPresenter::class.java

    @SuppressLint("MissingSuperCall", "RxLeakedSubscription", "RxSubscribeOnError", "CheckResult")
    @MainThread
    override fun onCreate(savedState: Bundle?) {

        // While registration runs no page is loaded here; a later DISMISS_PROGRESS_DIALOG or
        // SHOW_ERROR_MESSAGE event loads one.
        if (presenter!!.isOnboardingInProgress) {
            showDialog(DIALOG_PROGRESS)
        } else {
            mWebView?.loadUrl(presenter!!.getUrlToLoad())
        }

        mWebView?.overrideUrlObservable?.subscribe { s ->
            val uri = Uri.parse(s)

            // Anything other than http(s) or file links is handed to an external app
            if (!uri.scheme!!.toLowerCase(Locale.getDefault()).startsWith("http") && !uri.scheme!!.toLowerCase(Locale.getDefault()).startsWith("file")) {
                val i = Intent(Intent.ACTION_VIEW, uri)
                i.putExtra("AVOID_WIZARD", true)
                startActivityIfHandled(i)

            }
        }

        mWebView?.loadPageStartedObservable?.subscribe {
            mProgressBar?.visibility = View.VISIBLE
        }

        mWebView?.loadPageFinishedObservable?.subscribe {
            mProgressBar?.visibility = View.GONE
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == DIALOG_PROGRESS) {
            // Indeterminate and not cancelable, so the user cannot close it and it stays until one
            // of the events below dismisses it.
            return ProgressDialog.show(
                    activity,
                    getString(R.string.tSingleLoggedInPush),
                    getString(R.string.tPushRegisteringMessage),
                    true,
                    false)
        }

        return super.createDialog(which, data)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Base handling runs first; only events of this presenter's own Events type are handled
        // below.
        super.onPresenterEvent(event)

        val type = event.type
        if (type is AiratelWebViewPresenter.Events) {
            when (type) {
                AiratelWebViewPresenter.Events.DISMISS_PROGRESS_DIALOG -> {
                    dismissDialog(DIALOG_PROGRESS)
                    mWebView?.loadUrl(presenter!!.getUrlToLoad())

                }
                AiratelWebViewPresenter.Events.SHOW_ERROR_MESSAGE -> {
                    dismissDialog(DIALOG_PROGRESS)
                    toastLong(R.string.tRegistrationError)
                    mWebView?.loadUrl(presenter!!.airatelErrorPage)
                }
                // Each reconnect checks completion again, so registration is retried on every
                // NETWORK_CONNECTED until the module reports it complete.
                AiratelWebViewPresenter.Events.NETWORK_CONNECTED ->
                    if (presenter!!.isOnboardingComplete) {
                        // Registration is complete so dismiss the dialog and reload the web view
                        dismissDialog(DIALOG_PROGRESS)
                        mWebView?.loadUrl(presenter!!.getUrlToLoad())
                    } else {
                        // Register device and display dialog with progress indicator
                        presenter!!.registerAiratelDevice()
                        showDialog(DIALOG_PROGRESS)
                    }

                AiratelWebViewPresenter.Events.NETWORK_DISCONNECTED -> {
                    dismissDialog(DIALOG_PROGRESS)
                    // The dialog is dismissed first so that the loading page and the toast are not
                    // hidden behind it.
                    mWebView?.loadUrl(presenter!!.getLoadingPage())
                    toastShort(R.string.tNoDataNetworkAvailable)
                }
            }
        }
    }

}

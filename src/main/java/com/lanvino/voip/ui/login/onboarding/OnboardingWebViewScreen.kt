/*
 * Screen that shows the onboarding page in a CpcWebView, with a progress bar tied to page loading.
 * onCreate subscribes to the web view's page-start, page-finish and URL-override streams. It then
 * picks one of three starts: a provisioning login, the onboarding URL, or the failed page.
 * Overridden URLs are reloaded, loaded in place or passed to another app. While subscribed between
 * onStart and onStop, the screen loads the failed page HTML carried by the presenter's
 * FIRE_ERROR_PAGE event. onNewConfig shows the same page again when the saved state holds the
 * activation limit key.
 */
package com.lanvino.voip.ui.login.onboarding

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.MainThread
import android.view.View
import android.widget.ProgressBar
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.ui.webview.CpcWebView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import java.util.Locale

@Layout(R.layout.onboarding_web_view_screen)
open class OnboardingWebViewScreen<Presenter : OnboardingWebViewPresenter> : AbstractScreen<Presenter>() {
    private val TAG = "OnboardingWebViewScreen"
    /**
     * Injected from the layout and nullable, so most uses go through ?.
     */
    @InjectView(R.id.onboarding_web_view_screen_progress_bar)
    protected var mProgressBar: ProgressBar? = null
    @InjectView(R.id.onboarding_web_view_screen_web_view)
    internal var mWebView: CpcWebView? = null

    @SuppressLint("RxLeakedSubscription", "RxSubscribeOnError", "CheckResult")
    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webViewReadyObservable = mWebView?.loadPageStartedObservable

        // The spinner is shown at page start and hidden again by the page-finish subscription
        // below.
        webViewReadyObservable?.subscribe { mProgressBar?.visibility = View.VISIBLE }
        val webViewPageFinishedObservable = mWebView?.loadPageFinishedObservable

        webViewPageFinishedObservable?.subscribe { mProgressBar?.visibility = View.GONE }
        val webViewUrlObservable = mWebView?.overrideUrlObservable

        // Every URL the web view lets the app intercept passes through here and is handled by
        // exactly one branch.
        webViewUrlObservable?.subscribe {
            // The page lost its id: reload the onboarding page from scratch
            if (it.contains("id=undefined")) {
                mProgressBar?.visibility = View.VISIBLE
                mWebView?.clearHistory()
                mWebView?.clearCache(true)
                mWebView?.loadUrl(presenter.getUrlToLoad())
            } else {
                val theUri = Uri.parse(it)
                // Lowercasing the scheme lets "HTTP" match as well.
                val scheme = theUri.scheme!!.toLowerCase(Locale.getDefault())
                // startsWith also accepts "https", so http, https and file links stay in the web
                // view.
                if (!(scheme.startsWith("http") || scheme.startsWith("file"))) {
                    // Non-web links (e.g. "tel:", "mailto:") are handed to another activity
                    val intent = Intent(Intent.ACTION_VIEW, theUri)
                    intent.putExtra("AVOID_WIZARD", true)
                    startActivityIfHandled(intent)
                } else {
                    mWebView!!.loadUrl(it)
                }
            }
        }

        // For example, with the network up, no saved limit key and stored credentials, a login is
        // started and no page is loaded. If credentials are missing, the onboarding URL loads. No
        // network or a saved limit key shows the failed page.
        val isNetAvail = presenter.networkAvailable()
        val alreadyHadErrorCode = savedInstanceState != null
                && savedInstanceState.containsKey(OnboardingModule.DEVICE_ACTIVATION_LIMIT)
        // Short-circuiting means attemptToLogIn, which has the side effect of logging in, runs
        // only when both earlier checks pass.
        if (isNetAvail && !alreadyHadErrorCode && presenter.attemptToLogIn()) {
            Log.i(TAG, "we have already stored username/password, trigger provisioning login")
        } else if (!alreadyHadErrorCode && isNetAvail) {
            Log.i(TAG, "start to load url= " + presenter.getUrlToLoad())
            mWebView?.loadUrl(presenter.getUrlToLoad())
        } else {
            Log.i(TAG, "have device activation limit or dont have networking")
            mWebView?.loadData(presenter.getFailedPage(), "text/html", "utf-8")
        }
    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        // Subscribing here and unsubscribing in onStop pairs presenter event delivery with the
        // started state.
        presenter.subscribe(this)
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    @MainThread
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events of other types are ignored.
        if (event.type is OnboardingWebViewPresenter.Events) {
            when (event.type) {
                OnboardingWebViewPresenter.Events.FIRE_ERROR_PAGE -> mWebView!!.loadData(
                        event.data as String, "text/html", "utf-8"
                )

            }
        }
    }

    override fun getPresenterClass(): Class<Presenter> {
        // The cast is unchecked and always yields the base presenter class, whatever type
        // Presenter is bound to.
        return OnboardingWebViewPresenter::class.java as Class<Presenter>
    }

    override fun getTitle(): String? {
        return ""
    }

    override fun onNewConfig(savedInstanceState: Bundle?) {
        super.onNewConfig(savedInstanceState)
        // Same saved-state check as onCreate. The spinner is hidden directly alongside loading the
        // failed page.
        if (savedInstanceState != null && savedInstanceState.containsKey(OnboardingModule.DEVICE_ACTIVATION_LIMIT)) {
            mWebView?.loadData(presenter.getFailedPage(), "text/html", "utf-8")
            mProgressBar?.visibility = View.GONE
        }
    }

    /** Hands a link to the app that takes it; a link that no installed app handles is ignored. */
    protected fun startActivityIfHandled(intent: Intent) {
        // startActivity throws ActivityNotFoundException when no app matches, which is why the
        // call is wrapped.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }
}

/*
 * Lets callers follow a WebView through three streams, each emitting a URL: links the page
 * follows, page starts and page finishes. They are fed by the client set in init, so setting
 * another webViewClient later ends all three.
 */
package com.lanvino.common.ui.webview

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A web view that reports the links its page follows, and page starts and finishes. Links of other schemes than
 * http(s) and file are only reported; the others also load here.
 */
class CpcWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    private val overrideUrlSubject = PublishSubject.create<String>()
    private val pageStartedSubject = PublishSubject.create<String>()
    private val pageFinishedSubject = PublishSubject.create<String>()

    val overrideUrlObservable: Observable<String> = overrideUrlSubject
    val loadPageStartedObservable: Observable<String> = pageStartedSubject
    val loadPageFinishedObservable: Observable<String> = pageFinishedSubject

    init {
        @Suppress("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                overrideUrlSubject.onNext(url)
                // A URL without a scheme gives an empty string and so is not loaded here.
                val scheme = Uri.parse(url).scheme.orEmpty().lowercase()
                // True stops the load: "tel:123" is only reported, while http, https and file
                // pages load; any scheme starting with http or file also loads.
                return !(scheme.startsWith("http") || scheme.startsWith("file"))
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = pageStartedSubject.onNext(url)

            override fun onPageFinished(view: WebView, url: String) = pageFinishedSubject.onNext(url)
        }
    }
}

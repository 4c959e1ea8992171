/*
 * Runs the login on the IO scheduler. logIn records LoggingIn at once, post sends the XML,
 * requires a 200, parses the reply into a DOM and hands one ProvisioningRequest to the processors
 * in list order, and the outcome sets the final state. The state lives only in Settings, so
 * loginState reflects whatever was last written there.
 */
package com.lanvino.common.controller.provisioning.core

import android.text.TextUtils
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.provisioning.core.processors.IProvisioningXmlProcessor
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.Log
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Posts `<cpc_mobile version="1.0"><login user="…" password="…"/></cpc_mobile>` to the provisioning server; a 200
 * reply is the user's settings XML, which each processor applies. The state goes LoggingIn, then LoggedIn or back
 * to LoggedOut.
 */
class Provisioning(private val settings: Settings, private val processors: List<IProvisioningXmlProcessor>) : IProvisioning {

    /**
     * valueOf throws IllegalArgumentException if the stored text names no state; setState writes
     * only enum names.
     */
    override val loginState: EProvisioningState
        get() = EProvisioningState.valueOf(settings.getStr(ESetting.ProvisioningState))

    override fun logIn(user: String, password: String, url: String) {
        // Set before any background work starts, so a reader sees LoggingIn even before the
        // request is sent.
        setState(EProvisioningState.LoggingIn)
        // Any exception in post ends in LoggedOut: the non-200 check, an IO failure or a parse
        // error. The processors also run on the IO thread.
        Completable.fromAction { post(user, password, url) }
                .subscribeOn(Schedulers.io())
                .subscribe({ setState(EProvisioningState.LoggedIn) }, { error ->
                    Log.e(TAG, "Provisioning login failed", error)
                    setState(EProvisioningState.LoggedOut)
                })
    }

    private fun post(user: String, password: String, url: String) {
        // htmlEncode escapes quotes, ampersands and angle brackets, so a password a"b is sent as
        // a&quot;b and stays inside its attribute. The text becomes UTF-8 bytes first because the
        // fixed length set below counts bytes, not chars.
        val body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cpc_mobile version=\"1.0\"><login user=\""
                + TextUtils.htmlEncode(user) + "\" password=\"" + TextUtils.htmlEncode(password) + "\"/></cpc_mobile>").toByteArray()
        val connection = Factories.getHttpClientFactory().newHttpConnection(URL(url))
        // Certificate checking is relaxed when either the setting or the client config asks for
        // it.
        connection.setCustomCpcCertValidation(settings.getBool(ESetting.ProvisioningIgnoreTlsCertVerify) || ClientConfig.get().shouldForceSslIgnore())
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "text/xml")
        // Must be set before the output stream is opened.
        connection.setFixedLengthStreamingMode(body.size)
        connection.outputStream.use { it.write(body) }
        // Any code but 200 aborts here, before the reply is parsed.
        check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Provisioning server answered ${connection.responseCode}" }
        val doc = connection.inputStream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        val request = ProvisioningRequest(doc, settings)
        // Every processor gets the same request, in list order; an exception in one skips the rest
        // and fails the login.
        processors.forEach { it.process(request) }
    }

    private fun setState(state: EProvisioningState) = settings.set(ESetting.ProvisioningState, state.name)

    private companion object {
        const val TAG = "Provisioning"
    }
}

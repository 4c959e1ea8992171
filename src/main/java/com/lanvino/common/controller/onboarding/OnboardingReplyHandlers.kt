package com.lanvino.common.controller.onboarding

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/*
 * The onboarding server's reply, for registration and refresh alike:
 * <cpc_mobile version="1.0"><onboarding user="…" password="…" phoneId="…" wipe="true|false"/></cpc_mobile>
 * (each attribute optional; the IPCO route reads user and password, the Airatel route phoneId).
 */
private const val ELEMENT = "onboarding"

internal class IpcoOnboardingHandler(private val data: OnboardingData) : DefaultHandler() {
    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
        if (qName != ELEMENT) return
        data.provisioningUserName = attributes.getValue("user").orEmpty()
        data.provisioningPassword = attributes.getValue("password").orEmpty()
        data.isWipe = attributes.getValue("wipe").toBoolean()
    }
}

internal class AiratelOnboardingHandler(private val data: OnboardingData) : DefaultHandler() {
    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
        if (qName != ELEMENT) return
        data.phoneId = attributes.getValue("phoneId").orEmpty()
        data.isWipe = attributes.getValue("wipe").toBoolean()
    }
}

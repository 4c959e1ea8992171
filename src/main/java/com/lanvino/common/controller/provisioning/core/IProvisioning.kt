package com.lanvino.common.controller.provisioning.core

/** Logs in to the provisioning server and applies the settings it returns. */
interface IProvisioning {
    val loginState: EProvisioningState

    /** Posts the login to [url]; the returned settings XML goes through the XML processors. */
    fun logIn(user: String, password: String, url: String)
}

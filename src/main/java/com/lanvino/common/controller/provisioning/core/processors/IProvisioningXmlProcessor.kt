package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest

/** Copies its part of a provisioning reply into the settings. */
interface IProvisioningXmlProcessor {
    fun process(request: ProvisioningRequest)
}

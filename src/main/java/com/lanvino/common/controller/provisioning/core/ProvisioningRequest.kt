package com.lanvino.common.controller.provisioning.core

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import org.w3c.dom.Document

/** One provisioning reply as the XML processors see it, and the settings they write to. */
class ProvisioningRequest(val responseDoc: Document, val settings: ISettings<ESetting>)

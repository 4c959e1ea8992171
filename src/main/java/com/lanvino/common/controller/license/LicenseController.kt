package com.lanvino.common.controller.license

/** The app's licence state. No licence scheme is known here, so nothing is licensed. */
class LicenseController {
	fun isLicensed() = false
}

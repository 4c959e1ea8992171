package com.lanvino.common.controller.license

/** The app's licence controller; its users only hand it on, and no licence scheme is known here. */
class LicenseController

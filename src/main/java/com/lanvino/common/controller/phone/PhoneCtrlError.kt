package com.lanvino.common.controller.phone

/** Why the phone controller's last request failed. */
class PhoneCtrlError(val description: String)

package com.lanvino.common.controller.onboarding

/** What the onboarding server answered: credentials (IPCO), a phone id (Airatel), and whether to wipe. */
class OnboardingData {
    var isWipe = false
    var provisioningUserName = ""
    var provisioningPassword = ""
    var phoneId = ""
}

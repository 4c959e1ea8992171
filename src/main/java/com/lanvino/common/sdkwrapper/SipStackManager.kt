package com.lanvino.common.sdkwrapper

import com.rendator.sdk.android.SipPhoneAndroid

/** The app's SIP stack: the SDK phone every SDK API and account works on. */
class SipStackManager {
    val sipPhone = SipPhoneAndroid()
    val soundManager = SoundManager()
}

package com.lanvino.common.util

object Validator {

    /** True for an address whose user part is "anonymous", e.g. `sip:anonymous@anonymous.invalid`. */
    @JvmStatic
    fun isAnonymousAddress(address: String): Boolean =
        address.substringAfter(':').substringBefore('@').equals("anonymous", ignoreCase = true)
}

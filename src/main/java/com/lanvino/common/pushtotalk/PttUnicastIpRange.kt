package com.lanvino.common.pushtotalk

/** A range of addresses that push-to-talk reaches by unicast; kept in settings as JSON. */
data class PttUnicastIpRange(var start: String = "", var end: String = "")

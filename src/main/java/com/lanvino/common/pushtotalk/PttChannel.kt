package com.lanvino.common.pushtotalk

/** A provisioned channel as the PTT tab shows it. */
data class PttChannel(val name: String, val pinned: Boolean, val disabled: Boolean)

package com.lanvino.common.customelements.internal.views.tabs

/** The text of a badge on a tab. */
class BadgeInfo(val text: String)

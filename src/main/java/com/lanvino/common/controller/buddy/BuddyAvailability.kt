package com.lanvino.common.controller.buddy

/** Which buddies a list shows. */
enum class BuddyAvailability { All, Online }

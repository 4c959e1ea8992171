package com.lanvino.voip.ui.main.contacts

/** A buddy's name, address and presence. */
class BuddyDisplayScreen : ContactDisplayScreen()

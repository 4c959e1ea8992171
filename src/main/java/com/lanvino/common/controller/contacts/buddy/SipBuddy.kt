package com.lanvino.common.controller.contacts.buddy

/** A device contact with a SIP address, seen as a buddy of a SIP account with IM and presence. */
class SipBuddy(override val imAddress: String, override val displayName: String, override val accountNickname: String) : Buddy()

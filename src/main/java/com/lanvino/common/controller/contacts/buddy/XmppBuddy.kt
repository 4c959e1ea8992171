package com.lanvino.common.controller.contacts.buddy

/** PLACEHOLDER until the IM data branch lands its XmppBuddy: a roster entry of an XMPP account. */
class XmppBuddy(override val imAddress: String, override val displayName: String, override val accountNickname: String,
		val vCard: VCard = VCard(), override val isOnline: Boolean = false) : Buddy() {
	class VCard(val phoneList: List<Phone> = emptyList(), val softphone: String? = null)
	class Phone(val number: String)
}

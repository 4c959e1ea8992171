package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph

/** Address and account-type rules of instant messaging. */
object ImpsUtils {

	/** `user@host:5222` → `user@host`; text without a port is kept. */
	@JvmStatic
	fun removePortFromDomain(address: String): String {
		val colon = address.lastIndexOf(':')
		val port = address.substring(colon + 1)
		return if (colon > address.lastIndexOf('@') && port.isNotEmpty() && port.all { it.isDigit() }) address.substring(0, colon) else address
	}

	/** `user@host` → `user`. */
	@JvmStatic
	fun removeDomainFromAddress(address: String) = address.substringBefore('@')

	/** SMS conversations belong to an SMS account, every other kind to an XMPP account. */
	@JvmStatic
	fun getAccountTypeFromConversationType(typeId: Int) =
		if (typeId == ChatType.SMS_API.typeId) EAccountType.SmsApi else EAccountType.Xmpp

	@JvmStatic
	fun isImpsFeatureEnabled() = BriaGraph.settings.getBool(ESetting.FeatureImps)

	@JvmStatic
	fun isImpsEnabled() = BriaGraph.settings.getBool(ESetting.ImPresence)
}

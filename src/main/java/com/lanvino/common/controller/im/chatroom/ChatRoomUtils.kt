package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.util.Log
import com.rendator.sdk.XmppAccount

import io.reactivex.functions.Consumer

/** The account's user@domain without a port, as rooms keep their account id. */
fun getUserAtDomain(xmppAccount: XmppAccount): String = xmppAccount.userAtDomain

fun getUserAtDomain(account: Account): String =
		ImpsUtils.removePortFromDomain(account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain))

@JvmName("userAtDomainOf")
fun Account.getUserAtDomain(): String = getUserAtDomain(this)

/** The XMPP URI that joins [chatRoom], sent to those invited to a public room. */
fun getChatRoomInviteLink(chatRoom: ChatRoom): String = "xmpp:" + chatRoom.chatKey.userAtDomain + "?join"

/** Logs a collab chat that could not be started once the room service became available. */
object ServiceAvailabilityErrorConsumer : Consumer<Throwable> {
	override fun accept(t: Throwable) {
		Log.e(ChatRoomApiImpl.TAG, "initCollabChat failed: " + t.message)
	}
}

/** Room configuration fields (XEP-0045 forms) that are set when a room is made. */
enum class XmppDataFormConf(val muc_name: String, val type: FieldType, val defaultValue: String) {
	ROOM_NAME("muc#roomconfig_roomname", FieldType.TEXT_SINGLE, ""),
	ROOM_DESCRIPTION("muc#roomconfig_roomdesc", FieldType.TEXT_SINGLE, ""),
	PERSISTENT("muc#roomconfig_persistentroom", FieldType.BOOLEAN, "1"),
	PUBLIC("muc#roomconfig_publicroom", FieldType.BOOLEAN, "0"),
	MEMBERS_ONLY("muc#roomconfig_membersonly", FieldType.BOOLEAN, "1");

	/** XEP-0004 field types. */
	enum class FieldType(val value: Int) { BOOLEAN(0), TEXT_SINGLE(9) }
}

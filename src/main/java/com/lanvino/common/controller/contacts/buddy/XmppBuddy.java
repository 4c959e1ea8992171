package com.lanvino.common.controller.contacts.buddy;

import com.lanvino.common.controller.im.XmppChatParticipantKey;

/** One roster entry of an XMPP account. */
public class XmppBuddy {
	private final XmppChatParticipantKey mKey;
	private final String mDisplayName;

	public XmppBuddy(XmppChatParticipantKey key, String displayName) {
		mKey = key;
		mDisplayName = displayName;
	}

	public XmppChatParticipantKey getKey() { return mKey; }

	/** The buddy's bare address, user@domain. */
	public String getImAddress() { return mKey.getJid().toString(); }

	public String getDisplayName() { return mDisplayName; }
}

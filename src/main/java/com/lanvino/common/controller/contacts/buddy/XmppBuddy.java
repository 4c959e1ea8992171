/*
 * Immutable roster entry keyed by account id and bare address, holding a name, an online flag, a
 * presence note and a vCard. The key supplies both the buddy's address and, as its account
 * nickname, the account id. The two-argument constructor makes an offline buddy with no note and
 * an empty vCard. VCard and Phone are plain holders for the numbers read from the buddy's vCard.
 */
package com.lanvino.common.controller.contacts.buddy;

import com.lanvino.common.controller.im.XmppChatParticipantKey;

/** One roster entry of an XMPP account. */
public class XmppBuddy extends Buddy {
	private final XmppChatParticipantKey mKey;
	private final String mDisplayName;
	private final boolean mOnline;
	private final String mPresenceNote;
	private final VCard mVCard;

	public XmppBuddy(XmppChatParticipantKey key, String displayName) {
		// Used where only the key and the name are known.
		this(key, displayName, false, "", VCard.EMPTY);
	}

	public XmppBuddy(XmppChatParticipantKey key, String displayName, boolean online, String presenceNote, VCard vCard) {
		mKey = key;
		mDisplayName = displayName;
		mOnline = online;
		mPresenceNote = presenceNote;
		mVCard = vCard;
	}

	public XmppChatParticipantKey getKey() { return mKey; }

	/** The buddy's bare address, user@domain. */
	public String getImAddress() { return mKey.getJid().toString(); }

	public String getDisplayName() { return mDisplayName; }

	@Override
	public boolean isOnline() { return mOnline; }

	@Override
	public String getPresenceNote() { return mPresenceNote; }

	/** The account's user@domain. */
	@Override
	public String getAccountNickname() { return mKey.getAccountId(); }

	/** The buddy's vCard, fetched with the roster; empty when the buddy has none. */
	public VCard getVCard() { return mVCard; }

	/** The numbers of a vCard. */
	public static class VCard {
		/**
		 * Shared empty vCard: no phones and a null softphone.
		 */
		public static final VCard EMPTY = new VCard(java.util.Collections.emptyList(), null);
		private final java.util.List<Phone> mPhoneList;
		private final String mSoftphone;

		public VCard(java.util.List<Phone> phoneList, String softphone) {
			mPhoneList = phoneList;
			mSoftphone = softphone;
		}

		public java.util.List<Phone> getPhoneList() { return mPhoneList; }

		public String getSoftphone() { return mSoftphone; }
	}

	public static class Phone {
		private final String mNumber;

		public Phone(String number) { mNumber = number; }

		public String getNumber() { return mNumber; }
	}
}

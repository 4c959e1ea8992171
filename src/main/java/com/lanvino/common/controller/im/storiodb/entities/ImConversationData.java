/*
 * Mutable record of one conversation, with getters and setters, chat-type tests on the stored type
 * id, and a builder that fills a fresh instance. The type tests compare the stored id against
 * ChatType ids: two group kinds and one SMS kind. The builder sets neither id nor syncMe, so a
 * built conversation keeps id null and syncMe true until its setters are called.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import com.lanvino.common.controller.im.roomdb.entities.ChatType;

/**
 * A conversation in the form of the first message store. {@link #getRemoteKey()} is the buddy key
 * of the remote party (a group chat's own key for a group), {@link #getType()} a
 * {@link ChatType#getTypeId()}.
 */
public class ImConversationData {
	/**
	 * Null until setId is called; the builder never sets it.
	 */
	private Long id;
	private String accountId = "";
	private String remoteKey = "";
	/**
	 * Starts at -1 until a contact id is set.
	 */
	private long contactId = -1;
	private boolean deleted;
	private long modTime;
	private int type;
	private String displayName = "";
	private String participants = "";
	/**
	 * Starts true; neither the builder nor any other code here clears it.
	 */
	private boolean syncMe = true;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getAccountId() { return accountId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public String getRemoteKey() { return remoteKey; }
	public void setRemoteKey(String remoteKey) { this.remoteKey = remoteKey; }
	public long getContactId() { return contactId; }
	public void setContactId(long contactId) { this.contactId = contactId; }
	public boolean getDeleted() { return deleted; }
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }
	public long getModTime() { return modTime; }
	public void setModTime(long modTime) { this.modTime = modTime; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getParticipants() { return participants; }
	public void setParticipants(String participants) { this.participants = participants; }
	public boolean getSyncMe() { return syncMe; }
	public void setSyncMe(boolean syncMe) { this.syncMe = syncMe; }

	/**
	 * True for XMPP group chats and chat rooms alike; false for any other type id.
	 */
	public boolean isGroupChat() { return type == ChatType.GROUPCHAT_XMPP.getTypeId() || type == ChatType.CHAT_ROOM.getTypeId(); }
	public boolean isSMSType() { return type == ChatType.SMS_API.getTypeId(); }
	/**
	 * The same test as isSMSType under a second name.
	 */
	public boolean isSMSApiType() { return isSMSType(); }

	public static class ImConversationDataBuilder {
		/**
		 * One instance per builder: every createImConversationData call returns this same object,
		 * so setters called after create still change it.
		 */
		private final ImConversationData conversation = new ImConversationData();

		public ImConversationDataBuilder setAccountId(String accountId) { conversation.accountId = accountId; return this; }
		public ImConversationDataBuilder setRemoteKey(String remoteKey) { conversation.remoteKey = remoteKey; return this; }
		public ImConversationDataBuilder setContactId(long contactId) { conversation.contactId = contactId; return this; }
		public ImConversationDataBuilder setDeleted(boolean deleted) { conversation.deleted = deleted; return this; }
		public ImConversationDataBuilder setModTime(long modTime) { conversation.modTime = modTime; return this; }
		public ImConversationDataBuilder setType(int type) { conversation.type = type; return this; }
		public ImConversationDataBuilder setDisplayName(String displayName) { conversation.displayName = displayName; return this; }
		public ImConversationDataBuilder setParticipants(String participants) { conversation.participants = participants; return this; }
		public ImConversationData createImConversationData() { return conversation; }
	}
}

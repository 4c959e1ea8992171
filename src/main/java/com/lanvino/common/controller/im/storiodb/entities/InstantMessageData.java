/*
 * Mutable record of one message, with getters and setters, status-range tests and a builder. A
 * message's direction follows only from its status code: 10 to 12 is incoming, 1 or 2 is outgoing,
 * and any other code is neither. The builder derives the read flag from the status, but the plain
 * setStatus leaves read untouched, so changing the status that way does not update read.
 */
package com.lanvino.common.controller.im.storiodb.entities;

/**
 * A message in the form of the first message store. Status codes as in
 * {@link com.lanvino.common.controller.im.roomdb.entities.Message}.
 */
public class InstantMessageData {
	private Long id;
	/**
	 * Null until set; the builder does not set it.
	 */
	private Long conversationId;
	private String message = "";
	private int status;
	private long time;
	private long modTime;
	private boolean deleted;
	private boolean read;
	private String externalId = "";
	private String remoteAddress = "";
	/**
	 * Starts at 0L, which isAlreadySynced treats like null: not yet on the sync server.
	 */
	private Long serverId = 0L;
	private String xmppThreadId = "";
	private boolean syncMe = true;
	/**
	 * Starts at 0; no builder method sets it.
	 */
	private long syncRev;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public Long getConversationId() { return conversationId; }
	public void setConversationId(Long conversationId) { this.conversationId = conversationId; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public long getModTime() { return modTime; }
	public void setModTime(long modTime) { this.modTime = modTime; }
	public boolean getDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }
	public boolean isRead() { return read; }
	public void setRead(boolean read) { this.read = read; }
	public String getExternalId() { return externalId; }
	public void setExternalId(String externalId) { this.externalId = externalId; }
	public String getRemoteAddress() { return remoteAddress; }
	public void setRemoteAddress(String remoteAddress) { this.remoteAddress = remoteAddress; }
	public Long getServerId() { return serverId; }
	public void setServerId(Long serverId) { this.serverId = serverId; }
	public String getXmppThreadId() { return xmppThreadId; }
	public void setXmppThreadId(String xmppThreadId) { this.xmppThreadId = xmppThreadId; }
	public boolean getSyncMe() { return syncMe; }
	public void setSyncMe(boolean syncMe) { this.syncMe = syncMe; }
	public long getSyncRev() { return syncRev; }
	public void setSyncRev(long syncRev) { this.syncRev = syncRev; }

	/**
	 * An inclusive range, so 10, 11 and 12 are incoming and 13 is not.
	 */
	public boolean isIncoming() { return status >= 10 && status <= 12; }
	public boolean isOutgoing() { return status == 1 || status == 2; }
	/** Stored on the sync server and not changed locally since. */
	public boolean isAlreadySynced() { return !syncMe && serverId != null && serverId != 0L; }

	public static class InstantMessageDataBuilder {
		/**
		 * One instance per builder, returned by every createInstantMessageData call; unset fields
		 * keep their defaults (conversationId null, syncMe true, syncRev 0).
		 */
		private final InstantMessageData im = new InstantMessageData();

		public InstantMessageDataBuilder setMessage(String message) { im.message = message; return this; }
		/**
		 * Overwrites read as well: status 10 or 12 gives an unread message, while any other status
		 * (11, or outgoing 1 and 2) gives a read one.
		 */
		public InstantMessageDataBuilder setStatus(int status) { im.status = status; im.read = status != 10 && status != 12; return this; }
		public InstantMessageDataBuilder setTime(long time) { im.time = time; return this; }
		public InstantMessageDataBuilder setModTime(long modTime) { im.modTime = modTime; return this; }
		public InstantMessageDataBuilder setDeleted(boolean deleted) { im.deleted = deleted; return this; }
		public InstantMessageDataBuilder setExternalId(String externalId) { im.externalId = externalId; return this; }
		public InstantMessageDataBuilder setRemoteAddress(String remoteAddress) { im.remoteAddress = remoteAddress; return this; }
		public InstantMessageDataBuilder setServerId(Long serverId) { im.serverId = serverId; return this; }
		public InstantMessageDataBuilder setXmppThreadId(String xmppThreadId) { im.xmppThreadId = xmppThreadId; return this; }
		public InstantMessageData createInstantMessageData() { return im; }
	}
}

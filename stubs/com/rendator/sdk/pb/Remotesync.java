// Stands in for the vendor SDK's remote sync messages (settings, items, events) as plain Java beans.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

public final class Remotesync {
    private Remotesync() {}

    public static class RemoteSyncSettings {
        private WebSocketSettings webSocketSettings = new WebSocketSettings();
        private List<String> accounts = new ArrayList<>();
        private ClientDeviceInfo clientDeviceInfo = new ClientDeviceInfo();
        private String password = "";

        public WebSocketSettings getWebSocketSettings() { return webSocketSettings; }
        public void setWebSocketSettings(WebSocketSettings v) { webSocketSettings = v; }
        public List<String> getAccounts() { return accounts; }
        public void setAccounts(List<String> v) { accounts = v; }
        public ClientDeviceInfo getClientDeviceInfo() { return clientDeviceInfo; }
        public void setClientDeviceInfo(ClientDeviceInfo v) { clientDeviceInfo = v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v; }
    }

    public static class ClientDeviceInfo {
        private String clientDeviceHash = "";
        private String clientDeviceName = "";
        private String clientDevicePlatform = "";

        public String getClientDeviceHash() { return clientDeviceHash; }
        public void setClientDeviceHash(String v) { clientDeviceHash = v; }
        public String getClientDeviceName() { return clientDeviceName; }
        public void setClientDeviceName(String v) { clientDeviceName = v; }
        public void setClientDevicePlatform(String v) { clientDevicePlatform = v; }
    }

    /** One synced item: itemType 0 IM, 2 SMS, 3 call; for IM/SMS state 1 is incoming. */
    public static class RemoteSyncItem {
        private Long serverID = 0L;
        private String clientID = "";
        private String uniqueID = "";
        private String account = "";
        private String conversationID = "";
        private String from = "";
        private String to = "";
        private String content = "";
        private String contentType = "";
        private long clientTimestamp;
        private boolean itemRead;
        private boolean itemDeleted;
        private int itemType;
        private int state;
        private int source;
        private RemoteSyncCallHistory callHistory = new RemoteSyncCallHistory();

        public Long getServerID() { return serverID; }
        public void setServerID(Long v) { serverID = v; }
        public String getClientID() { return clientID; }
        public void setClientID(String v) { clientID = v; }
        public String getUniqueID() { return uniqueID; }
        public void setUniqueID(String v) { uniqueID = v; }
        public String getAccount() { return account; }
        public void setAccount(String v) { account = v; }
        public String getConversationID() { return conversationID; }
        public void setConversationID(String v) { conversationID = v; }
        public String getFrom() { return from; }
        public void setFrom(String v) { from = v; }
        public String getTo() { return to; }
        public void setTo(String v) { to = v; }
        public String getContent() { return content; }
        public void setContent(String v) { content = v; }
        public String getContentType() { return contentType; }
        public void setContentType(String v) { contentType = v; }
        public long getClientTimestamp() { return clientTimestamp; }
        public void setClientTimestamp(long v) { clientTimestamp = v; }
        public boolean getItemRead() { return itemRead; }
        public void setItemRead(boolean v) { itemRead = v; }
        public boolean getItemDeleted() { return itemDeleted; }
        public void setItemDeleted(boolean v) { itemDeleted = v; }
        public int getItemType() { return itemType; }
        public void setItemType(int v) { itemType = v; }
        public int getState() { return state; }
        public void setState(int v) { state = v; }
        public int getSource() { return source; }
        public void setSource(int v) { source = v; }
        public RemoteSyncCallHistory getCallHistory() { return callHistory; }
        public void setCallHistory(RemoteSyncCallHistory v) { callHistory = v; }
    }

    public static class RemoteSyncCallHistory {
        private int callDuration;
        private int statusCode;
        private String remoteName = "";
        private String associatedUri = "";
        private String associatedNumber = "";
        private String primaryDeviceHash = "";
        private String primaryDeviceName = "";

        public int getCallDuration() { return callDuration; }
        public void setCallDuration(int v) { callDuration = v; }
        public int getStatusCode() { return statusCode; }
        public void setStatusCode(int v) { statusCode = v; }
        public String getRemoteName() { return remoteName; }
        public void setRemoteName(String v) { remoteName = v; }
        public String getAssociatedUri() { return associatedUri; }
        public void setAssociatedUri(String v) { associatedUri = v; }
        public String getAssociatedNumber() { return associatedNumber; }
        public void setAssociatedNumber(String v) { associatedNumber = v; }
        public String getPrimaryDeviceHash() { return primaryDeviceHash; }
        public void setPrimaryDeviceHash(String v) { primaryDeviceHash = v; }
        public String getPrimaryDeviceName() { return primaryDeviceName; }
        public void setPrimaryDeviceName(String v) { primaryDeviceName = v; }
    }

    /** The server's answer for one synced or updated item. */
    public static class RemoteSyncItemUpdate {
        private final String clientID;
        private final long serverID;
        private final boolean itemRead;
        private final boolean itemDeleted;
        private final boolean preexists;
        private final int itemState;
        private final int callDuration;
        private final String primaryDeviceHash;

        public RemoteSyncItemUpdate(String clientID, long serverID, boolean itemRead, boolean itemDeleted, boolean preexists,
                                    int itemState, int callDuration, String primaryDeviceHash) {
            this.clientID = clientID;
            this.serverID = serverID;
            this.itemRead = itemRead;
            this.itemDeleted = itemDeleted;
            this.preexists = preexists;
            this.itemState = itemState;
            this.callDuration = callDuration;
            this.primaryDeviceHash = primaryDeviceHash;
        }

        public String getClientID() { return clientID; }
        public long getServerID() { return serverID; }
        public boolean getItemRead() { return itemRead; }
        public boolean getItemDeleted() { return itemDeleted; }
        public boolean getPreexists() { return preexists; }
        public int getItemState() { return itemState; }
        public int getCallDuration() { return callDuration; }
        public String getPrimaryDeviceHash() { return primaryDeviceHash; }
    }

    /** One conversation of a conversation fetch: its newest item and its unread incoming count. */
    public static class RemoteSyncConversationThreadItem {
        private final RemoteSyncItem latestMessage;
        private final int unreadMessages;

        public RemoteSyncConversationThreadItem(RemoteSyncItem latestMessage, int unreadMessages) {
            this.latestMessage = latestMessage;
            this.unreadMessages = unreadMessages;
        }

        public RemoteSyncItem getLatestMessage() { return latestMessage; }
        public int getUnreadMessages() { return unreadMessages; }
    }

    /** Events; requestID 0 marks a push from the server rather than an answer. */
    public static final class RemoteSyncEvents {
        private RemoteSyncEvents() {}

        /** States: 0 disconnected, 1 connecting, 2 connected, 3 failed. */
        public static class ConnectionStateEvent {
            private final int previousState;
            private final int currentState;

            public ConnectionStateEvent(int previousState, int currentState) {
                this.previousState = previousState;
                this.currentState = currentState;
            }

            public int getPreviousState() { return previousState; }
            public int getCurrentState() { return currentState; }
        }

        public static class SyncItemsCompleteEvent {
            private final long requestID;
            private final long revision;
            private final List<RemoteSyncItemUpdate> items;

            public SyncItemsCompleteEvent(long requestID, long revision, List<RemoteSyncItemUpdate> items) {
                this.requestID = requestID;
                this.revision = revision;
                this.items = items;
            }

            public long getRequestID() { return requestID; }
            public long getRevision() { return revision; }
            public List<RemoteSyncItemUpdate> getItemsList() { return items; }
        }

        public static class NotificationUpdateEvent {
            private final long revision;
            private final List<RemoteSyncItem> items;

            public NotificationUpdateEvent(long revision, List<RemoteSyncItem> items) {
                this.revision = revision;
                this.items = items;
            }

            public long getRevision() { return revision; }
            public List<RemoteSyncItem> getItemsList() { return items; }
            public int getItemsCount() { return items.size(); }
        }

        public static class FetchRangeCompleteEvent {
            private final long requestID;
            private final List<RemoteSyncItem> items;
            private final int requestOffset;

            public FetchRangeCompleteEvent(long requestID, List<RemoteSyncItem> items, int requestOffset) {
                this.requestID = requestID;
                this.items = items;
                this.requestOffset = requestOffset;
            }

            public long getRequestID() { return requestID; }
            public List<RemoteSyncItem> getItemsList() { return items; }
            public int getItemsCount() { return items.size(); }
            public int getRequestOffset() { return requestOffset; }
        }

        public static class FetchConversationsCompleteEvent {
            private final long requestID;
            private final List<RemoteSyncConversationThreadItem> items;

            public FetchConversationsCompleteEvent(long requestID, List<RemoteSyncConversationThreadItem> items) {
                this.requestID = requestID;
                this.items = items;
            }

            public long getRequestID() { return requestID; }
            public List<RemoteSyncConversationThreadItem> getItemsList() { return items; }
            public int getItemsCount() { return items.size(); }
        }

        public static class UpdateItemCompleteEvent {
            private final long requestID;
            private final long revision;
            private final RemoteSyncItemUpdate delta;

            public UpdateItemCompleteEvent(long requestID, long revision, RemoteSyncItemUpdate delta) {
                this.requestID = requestID;
                this.revision = revision;
                this.delta = delta;
            }

            public long getRequestID() { return requestID; }
            public long getRevision() { return revision; }
            public RemoteSyncItemUpdate getDelta() { return delta; }
        }

        public static class UpdateItemsCompleteEvent {
            private final long requestID;

            public UpdateItemsCompleteEvent(long requestID) { this.requestID = requestID; }

            public long getRequestID() { return requestID; }
        }

        public static class ConversationUpdatedEvent {
            private final long requestID;
            private final String conversationID;
            private final boolean setItemsRead;
            private final boolean setItemsDeleted;

            public ConversationUpdatedEvent(long requestID, String conversationID, boolean setItemsRead, boolean setItemsDeleted) {
                this.requestID = requestID;
                this.conversationID = conversationID;
                this.setItemsRead = setItemsRead;
                this.setItemsDeleted = setItemsDeleted;
            }

            public long getRequestID() { return requestID; }
            public String getConversationID() { return conversationID; }
            public boolean getSetItemsRead() { return setItemsRead; }
            public boolean getSetItemsDeleted() { return setItemsDeleted; }
        }

        public static class MessageCountEvent {
            private final long requestID;

            public MessageCountEvent(long requestID) { this.requestID = requestID; }

            public long getRequestID() { return requestID; }
        }

        public static class SetAccountsEvent {
            private final long requestID;

            public SetAccountsEvent(long requestID) { this.requestID = requestID; }

            public long getRequestID() { return requestID; }
        }

        public static class OnErrorEvent {
            private final long requestID;
            private final String errorCode;
            private final String errorMessage;

            public OnErrorEvent(long requestID, String errorCode, String errorMessage) {
                this.requestID = requestID;
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }

            public long getRequestID() { return requestID; }
            public String getErrorCode() { return errorCode; }
            public String getErrorMessage() { return errorMessage; }
        }

        /** Server clock minus client clock, in milliseconds. */
        public static class TimestampDeltaEvent {
            private final long timestampDelta;

            public TimestampDeltaEvent(long timestampDelta) { this.timestampDelta = timestampDelta; }

            public long getTimestampDelta() { return timestampDelta; }
        }

        /** Pushed after another client changed items in bulk. */
        public static class ItemsUpdatedEvent {
            private final boolean read;
            private final boolean deleted;
            private final List<Long> serverIDs;

            public ItemsUpdatedEvent(boolean read, boolean deleted, List<Long> serverIDs) {
                this.read = read;
                this.deleted = deleted;
                this.serverIDs = serverIDs;
            }

            public boolean isRead() { return read; }
            public boolean isDeleted() { return deleted; }
            public List<Long> getServerIDs() { return serverIDs; }
        }
    }
}

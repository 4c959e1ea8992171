// Stands in for the vendor SDK's remote sync client (SipRemoteSync), talking to the in-memory RemoteSyncServer.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.ConnectionStateEvent;
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.OnErrorEvent;
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.SetAccountsEvent;
import com.rendator.sdk.pb.Remotesync.RemoteSyncItem;
import com.rendator.sdk.pb.Remotesync.RemoteSyncSettings;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One connection to the server at the configured WebSocket URL. Requests return their id at once; the answer and
 * the server's pushes reach its handler later, in order, on the SDK callback thread.
 */
public class SipRemoteSync {
    /** Connection-state events wait this long, so a subscriber added right after Connect() still sees them. */
    private static final long STATE_EVENT_DELAY_MS = 50;
    private static final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SipRemoteSync callbacks");
        thread.setDaemon(true);
        return thread;
    });

    interface Delivery {
        void to(SipRemoteSyncHandler handler, SipRemoteSync sync);
    }

    private final int handle;
    private volatile SipRemoteSyncHandler handler;
    private final AtomicLong requestIds = new AtomicLong();
    private volatile RemoteSyncSettings settings;
    private volatile RemoteSyncServer server;
    volatile int state;
    volatile Set<String> accounts = Collections.emptySet();

    SipRemoteSync(int handle, SipRemoteSyncHandler handler) {
        this.handle = handle;
        this.handler = handler;
    }

    public int handle() { return handle; }

    void addHandler(SipRemoteSyncHandler handler) { this.handler = handler; }

    public void ConfigureSettings(RemoteSyncSettings settings) {
        this.settings = settings;
        accounts = new HashSet<>(settings.getAccounts());
    }

    public long Connect() {
        long id = requestIds.incrementAndGet();
        RemoteSyncSettings s = settings;
        String url = s == null ? "" : s.getWebSocketSettings().getWebSocketURL();
        server = RemoteSyncServer.at(url);
        setState(1);
        server.connect(this, id, url, s == null ? "" : s.getPassword());
        return id;
    }

    public void Disconnect() {
        RemoteSyncServer s = server;
        if (s != null) s.leave(this);
        setState(0);
    }

    public long setAccounts(List<String> accounts) {
        long id = requestIds.incrementAndGet();
        if (online(id)) {
            this.accounts = new HashSet<>(accounts);
            post(0, (h, c) -> h.onSetAccounts(c, new SetAccountsEvent(id)));
        }
        return id;
    }

    public long syncItem(RemoteSyncItem item) {
        return syncItems(Collections.singletonList(item));
    }

    public long syncItems(List<RemoteSyncItem> items) {
        long id = requestIds.incrementAndGet();
        if (online(id)) server.syncItems(this, id, items);
        return id;
    }

    public long fetchConversations(long lowestClientCreatedTime, long highestClientCreatedTime, int count, int offset) {
        long id = requestIds.incrementAndGet();
        if (online(id)) server.fetchConversations(this, id, null, lowestClientCreatedTime, highestClientCreatedTime, count, offset);
        return id;
    }

    public long fetchConversations(List<String> conversationIDs) {
        long id = requestIds.incrementAndGet();
        if (online(id)) server.fetchConversations(this, id, conversationIDs, 0, 0, 0, 0);
        return id;
    }

    public long fetchRangeRevision(long lowestRevision, long highestRevision, List<Integer> itemTypes, String conversationID,
                                   String account, boolean includeDeleted, int count, int offset, boolean ascending) {
        long id = requestIds.incrementAndGet();
        if (online(id)) server.fetchRange(this, id, true, lowestRevision, highestRevision, itemTypes, conversationID, account,
                includeDeleted, count, offset, ascending);
        return id;
    }

    public long fetchRangeCreatedTime(long lowestCreatedTime, long highestCreatedTime, List<Integer> itemTypes, String conversationID,
                                      String account, boolean includeDeleted, int count, int offset, boolean ascending) {
        long id = requestIds.incrementAndGet();
        if (online(id)) server.fetchRange(this, id, false, lowestCreatedTime, highestCreatedTime, itemTypes, conversationID, account,
                includeDeleted, count, offset, ascending);
        return id;
    }

    /** Keeps the stored call duration. */
    public long updateItem(long serverId, String clientId, boolean read, boolean deleted, int state) {
        long id = requestIds.incrementAndGet();
        if (online(id)) server.updateItem(this, id, serverId, clientId, read, deleted, state, null);
        return id;
    }

    public long updateItem(long serverId, String clientId, boolean read, boolean deleted, int state, int callDuration) {
        long id = requestIds.incrementAndGet();
        if (online(id)) server.updateItem(this, id, serverId, clientId, read, deleted, state, callDuration);
        return id;
    }

    /** Marks read and/or deleted every item that matches all non-empty lists. */
    public long updateItems(List<String> accounts, List<Integer> itemTypes, List<String> conversationIDs, List<Long> serverIDs,
                            boolean read, boolean deleted) {
        long id = requestIds.incrementAndGet();
        if (online(id)) server.updateItems(this, id, accounts, itemTypes, conversationIDs, serverIDs, read, deleted);
        return id;
    }

    /** Marks read and/or deleted the conversation's items created up to highestClientCreatedTime (0: all). */
    public long updateConversation(String account, String conversationID, long highestClientCreatedTime, boolean read, boolean deleted) {
        long id = requestIds.incrementAndGet();
        if (online(id)) server.updateConversation(this, id, account, conversationID, highestClientCreatedTime, read, deleted);
        return id;
    }

    public long getMessageCount(String account, List<Integer> itemTypes) {
        long id = requestIds.incrementAndGet();
        if (online(id)) server.messageCount(this, id);
        return id;
    }

    /** Call history state: the call type sits in bits 8-11, the feature utilization bits in the low byte. */
    public int SetCallHistoryTypeBitsHelper(int type, int state) {
        return (state & ~0xF00) | ((type & 0xF) << 8);
    }

    public int SetCallFeatureUtilizationBitsHelper(int bits, int state) {
        return (state & ~0xFF) | (bits & 0xFF);
    }

    public int GetCallHistoryTypeHelper(int state) {
        return (state >> 8) & 0xF;
    }

    String deviceHash() { return settings.getClientDeviceInfo().getClientDeviceHash(); }

    String deviceName() { return settings.getClientDeviceInfo().getClientDeviceName(); }

    /** Tells devices apart; clients without a device hash count as devices of their own. */
    String device() { return deviceHash().isEmpty() ? "#" + handle : deviceHash(); }

    void setState(int next) {
        int previous = state;
        state = next;
        post(STATE_EVENT_DELAY_MS, (h, c) -> h.onConnectionState(c, new ConnectionStateEvent(previous, next)));
    }

    void error(long id, String code, String message) {
        post(0, (h, c) -> h.onError(c, new OnErrorEvent(id, code, message)));
    }

    private boolean online(long id) {
        if (state == 2) return true;
        error(id, "NotConnected", "Remote sync is not connected");
        return false;
    }

    void post(long delayMs, Delivery delivery) {
        long due = System.currentTimeMillis() + delayMs;
        callbacks.execute(() -> {
            long wait = due - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            delivery.to(handler, this);
        });
    }
}

// Stands in for the vendor's remote sync WebSocket server: in memory, one per WebSocket URL, no sockets.
package com.rendator.sdk;

import com.google.gson.Gson;
import com.rendator.sdk.pb.Remotesync.RemoteSyncConversationThreadItem;
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.*;
import com.rendator.sdk.pb.Remotesync.RemoteSyncItem;
import com.rendator.sdk.pb.Remotesync.RemoteSyncItemUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Shared by every client configured with its URL (each further client is another device): items by server id,
 * one revision counter, and the connected clients that receive pushes.
 */
public final class RemoteSyncServer {
    private static final Map<String, RemoteSyncServer> servers = new HashMap<>();
    private static final Gson gson = new Gson();

    private static final class Stored {
        final RemoteSyncItem item;
        final String device;
        long revision;

        Stored(RemoteSyncItem item, String device) {
            this.item = item;
            this.device = device;
        }
    }

    private final Map<Long, Stored> items = new LinkedHashMap<>();
    private final List<SipRemoteSync> clients = new ArrayList<>();
    private String password;
    private long revision;
    private long lastServerId;

    private RemoteSyncServer() {}

    /** Test hook: the server at this URL accepts only this password (by default any non-empty one). */
    public static void requirePassword(String url, String password) {
        RemoteSyncServer server = at(url);
        synchronized (server) {
            server.password = password;
        }
    }

    static synchronized RemoteSyncServer at(String url) {
        RemoteSyncServer server = servers.get(url);
        if (server == null) {
            server = new RemoteSyncServer();
            servers.put(url, server);
        }
        return server;
    }

    synchronized void connect(SipRemoteSync client, long id, String url, String password) {
        boolean webSocket = url.startsWith("ws://") || url.startsWith("wss://");
        if (!webSocket || blank(password) || (this.password != null && !this.password.equals(password))) {
            client.setState(3);
            client.error(id, "AuthenticationFailed", "Connection to " + url + " refused");
            return;
        }
        if (!clients.contains(client)) clients.add(client);
        client.setState(2);
        client.post(0, (h, c) -> h.onTimestampDelta(c, new TimestampDeltaEvent(0)));
    }

    synchronized void leave(SipRemoteSync client) {
        clients.remove(client);
    }

    /**
     * Stores new items; an item this device stored before (same client id) or any device stored before (same
     * account and unique id, or for calls the same account, parties and time) keeps its server id, and is marked
     * preexisting when that was another device.
     */
    synchronized void syncItems(SipRemoteSync client, long id, List<RemoteSyncItem> sent) {
        for (RemoteSyncItem item : sent) {
            if (!client.accounts.contains(item.getAccount())) {
                client.error(id, "InvalidAccount", "Account not set: " + item.getAccount());
                return;
            }
        }
        List<RemoteSyncItemUpdate> updates = new ArrayList<>();
        List<RemoteSyncItem> added = new ArrayList<>();
        for (RemoteSyncItem item : sent) {
            Stored stored = find(client.device(), item);
            boolean preexists = stored != null && !stored.device.equals(client.device());
            if (stored == null) {
                RemoteSyncItem copy = copy(item);
                copy.setServerID(++lastServerId);
                copy.getCallHistory().setPrimaryDeviceHash(client.deviceHash());
                copy.getCallHistory().setPrimaryDeviceName(client.deviceName());
                stored = new Stored(copy, client.device());
                stored.revision = ++revision;
                items.put(lastServerId, stored);
                added.add(copy);
            }
            updates.add(update(stored, item.getClientID(), preexists));
        }
        long now = revision;
        client.post(0, (h, c) -> h.onSyncItemsComplete(c, new SyncItemsCompleteEvent(id, now, updates)));
        for (SipRemoteSync other : others(client)) {
            List<RemoteSyncItem> visible = visible(other, added.stream());
            if (!visible.isEmpty()) other.post(0, (h, c) -> h.onNotificationUpdate(c, new NotificationUpdateEvent(now, visible)));
        }
    }

    synchronized void updateItem(SipRemoteSync client, long id, long serverId, String clientId, boolean read, boolean deleted,
                                 int state, Integer callDuration) {
        Stored stored = items.get(serverId);
        if (stored == null) {
            client.error(id, "ItemNotFound", "No item with server id " + serverId);
            return;
        }
        RemoteSyncItem item = stored.item;
        item.setItemRead(read);
        item.setItemDeleted(deleted);
        item.setState(state);
        if (callDuration != null) item.getCallHistory().setCallDuration(callDuration);
        stored.revision = ++revision;
        long now = revision;
        RemoteSyncItemUpdate delta = update(stored, blank(clientId) ? item.getClientID() : clientId,
                !stored.device.equals(client.device()));
        client.post(0, (h, c) -> h.onUpdateItemComplete(c, new UpdateItemCompleteEvent(id, now, delta)));
        for (SipRemoteSync other : others(client)) {
            List<RemoteSyncItem> visible = visible(other, Stream.of(item));
            if (!visible.isEmpty()) other.post(0, (h, c) -> h.onNotificationUpdate(c, new NotificationUpdateEvent(now, visible)));
        }
    }

    synchronized void updateItems(SipRemoteSync client, long id, List<String> accounts, List<Integer> types,
                                  List<String> conversationIDs, List<Long> serverIDs, boolean read, boolean deleted) {
        List<RemoteSyncItem> changed = new ArrayList<>();
        for (Stored stored : items.values()) {
            RemoteSyncItem item = stored.item;
            if (client.accounts.contains(item.getAccount()) && in(accounts, item.getAccount()) && in(types, item.getItemType())
                    && in(conversationIDs, item.getConversationID()) && in(serverIDs, item.getServerID())) {
                mark(stored, read, deleted);
                changed.add(item);
            }
        }
        client.post(0, (h, c) -> h.onUpdateItemsComplete(c, new UpdateItemsCompleteEvent(id)));
        for (SipRemoteSync other : others(client)) {
            List<Long> ids = visible(other, changed.stream()).stream().map(RemoteSyncItem::getServerID).collect(Collectors.toList());
            if (!ids.isEmpty()) other.post(0, (h, c) -> h.onItemsUpdated(c, new ItemsUpdatedEvent(read, deleted, ids)));
        }
    }

    /** The other clients of the account get the same event with request id 0. */
    synchronized void updateConversation(SipRemoteSync client, long id, String account, String conversationID,
                                         long highestCreatedTime, boolean read, boolean deleted) {
        for (Stored stored : items.values()) {
            RemoteSyncItem item = stored.item;
            if (item.getAccount().equals(account) && item.getConversationID().equals(conversationID)
                    && (highestCreatedTime == 0 || item.getClientTimestamp() <= highestCreatedTime)) {
                mark(stored, read, deleted);
            }
        }
        client.post(0, (h, c) -> h.onConversationUpdated(c, new ConversationUpdatedEvent(id, conversationID, read, deleted)));
        for (SipRemoteSync other : others(client)) {
            if (other.accounts.contains(account)) {
                other.post(0, (h, c) -> h.onConversationUpdated(c, new ConversationUpdatedEvent(0, conversationID, read, deleted)));
            }
        }
    }

    /** Items of the client's accounts within [lo, hi] by revision or by created time (0: open), sorted, then paged. */
    synchronized void fetchRange(SipRemoteSync client, long id, boolean byRevision, long lo, long hi, List<Integer> types,
                                 String conversationID, String account, boolean includeDeleted, int count, int offset,
                                 boolean ascending) {
        ToLongFunction<Stored> key = s -> byRevision ? s.revision : s.item.getClientTimestamp();
        Comparator<Stored> order = Comparator.comparingLong(key).thenComparingLong(s -> s.item.getServerID());
        Stream<RemoteSyncItem> found = items.values().stream()
                .filter(s -> client.accounts.contains(s.item.getAccount()))
                .filter(s -> blank(account) || account.equals(s.item.getAccount()))
                .filter(s -> in(types, s.item.getItemType()))
                .filter(s -> blank(conversationID) || conversationID.equals(s.item.getConversationID()))
                .filter(s -> (lo == 0 || key.applyAsLong(s) >= lo) && (hi == 0 || key.applyAsLong(s) <= hi))
                .filter(s -> includeDeleted || !s.item.getItemDeleted())
                .sorted(ascending ? order : order.reversed())
                .skip(offset)
                .limit(count > 0 ? count : Long.MAX_VALUE)
                .map(s -> s.item);
        List<RemoteSyncItem> page = visible(client, found);
        client.post(0, (h, c) -> h.onFetchRangeComplete(c, new FetchRangeCompleteEvent(id, page, offset)));
    }

    /**
     * IM and SMS conversations of the client's accounts (or those named), each with its newest item and its unread
     * incoming count, newest first, then paged.
     */
    synchronized void fetchConversations(SipRemoteSync client, long id, List<String> conversationIDs, long lo, long hi,
                                         int count, int offset) {
        Map<String, List<RemoteSyncItem>> byConversation = visible(client, items.values().stream().map(s -> s.item)).stream()
                .filter(i -> (i.getItemType() == 0 || i.getItemType() == 2) && !i.getItemDeleted())
                .filter(i -> conversationIDs == null || conversationIDs.contains(i.getConversationID()))
                .collect(Collectors.groupingBy(RemoteSyncItem::getConversationID));
        List<RemoteSyncConversationThreadItem> threads = byConversation.values().stream()
                .map(list -> new RemoteSyncConversationThreadItem(
                        Collections.max(list, Comparator.comparingLong(RemoteSyncItem::getClientTimestamp)),
                        (int) list.stream().filter(i -> !i.getItemRead() && i.getState() == 1).count()))
                .filter(t -> (lo == 0 || t.getLatestMessage().getClientTimestamp() >= lo)
                        && (hi == 0 || t.getLatestMessage().getClientTimestamp() <= hi))
                .sorted(Comparator.comparingLong((RemoteSyncConversationThreadItem t) -> t.getLatestMessage().getClientTimestamp()).reversed())
                .skip(offset)
                .limit(count > 0 ? count : Long.MAX_VALUE)
                .collect(Collectors.toList());
        client.post(0, (h, c) -> h.onFetchConversationComplete(c, new FetchConversationsCompleteEvent(id, threads)));
    }

    synchronized void messageCount(SipRemoteSync client, long id) {
        client.post(0, (h, c) -> h.onMessageCount(c, new MessageCountEvent(id)));
    }

    private Stored find(String device, RemoteSyncItem item) {
        for (Stored stored : items.values()) {
            RemoteSyncItem s = stored.item;
            boolean sameClientItem = stored.device.equals(device) && !blank(item.getClientID())
                    && item.getClientID().equals(s.getClientID());
            boolean sameItem = Objects.equals(item.getAccount(), s.getAccount()) && item.getItemType() == s.getItemType()
                    && (blank(item.getUniqueID())
                        ? Objects.equals(item.getFrom(), s.getFrom()) && Objects.equals(item.getTo(), s.getTo())
                            && item.getClientTimestamp() == s.getClientTimestamp()
                        : item.getUniqueID().equals(s.getUniqueID()));
            if (sameClientItem || sameItem) return stored;
        }
        return null;
    }

    private void mark(Stored stored, boolean read, boolean deleted) {
        if (read) stored.item.setItemRead(true);
        if (deleted) stored.item.setItemDeleted(true);
        stored.revision = ++revision;
    }

    private static RemoteSyncItemUpdate update(Stored stored, String clientId, boolean preexists) {
        RemoteSyncItem item = stored.item;
        return new RemoteSyncItemUpdate(clientId, item.getServerID(), item.getItemRead(), item.getItemDeleted(), preexists,
                item.getState(), item.getCallHistory().getCallDuration(), item.getCallHistory().getPrimaryDeviceHash());
    }

    private List<SipRemoteSync> others(SipRemoteSync client) {
        List<SipRemoteSync> others = new ArrayList<>(clients);
        others.remove(client);
        return others;
    }

    /** Copies of the items whose account the client has set. */
    private static List<RemoteSyncItem> visible(SipRemoteSync client, Stream<RemoteSyncItem> items) {
        return items.filter(i -> client.accounts.contains(i.getAccount()))
                .map(RemoteSyncServer::copy)
                .collect(Collectors.toList());
    }

    private static RemoteSyncItem copy(RemoteSyncItem item) {
        return gson.fromJson(gson.toJson(item), RemoteSyncItem.class);
    }

    private static <T> boolean in(List<T> allowed, T value) {
        return allowed == null || allowed.isEmpty() || allowed.contains(value);
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty();
    }
}

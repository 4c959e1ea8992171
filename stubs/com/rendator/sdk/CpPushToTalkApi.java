// Stands in for the vendor SDK's push-to-talk module (CpPushToTalkApi): PTT services on an in-memory LAN.
package com.rendator.sdk;

import com.rendator.sdk.handler.CpPushToTalkHandler;
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttServiceStartedEvent;
import com.rendator.sdk.pb.PushToTalk.PushToTalkIpAddressRange;
import com.rendator.sdk.pb.PushToTalk.PushToTalkServiceSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * One module per phone; each phone is a device on the LAN at 127.0.0.N (N counts phones in the order of {@link #get}).
 * A started service reaches the started services of other devices that use the same unicast port and whose address
 * lies in one of its unicast IP ranges. All state changes and every event run on the one SDK callback thread.
 */
public class CpPushToTalkApi {
    private static final Map<SipPhone, CpPushToTalkApi> apis = new HashMap<>();
    private static final AtomicInteger handles = new AtomicInteger();
    private static final ScheduledExecutorService callbacks = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "CpPushToTalk callbacks");
        thread.setDaemon(true);
        return thread;
    });
    /** Started services of all devices. */
    static final List<Service> lan = new ArrayList<>();

    private final long address;
    private final List<CpPushToTalkHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, Service> services = new ConcurrentHashMap<>();

    private CpPushToTalkApi(long address) { this.address = address; }

    public static synchronized CpPushToTalkApi get(SipPhone phone) {
        return apis.computeIfAbsent(phone, p -> new CpPushToTalkApi(ip("127.0.0." + (apis.size() + 1))));
    }

    public void addHandler(CpPushToTalkHandler handler) { handlers.add(handler); }

    public int createPttService() {
        Service service = new Service(this, newHandle());
        services.put(service.handle, service);
        return service.handle;
    }

    public void configureService(int handle, PushToTalkServiceSettings settings) {
        Service service = services.get(handle);
        if (service != null) post(() -> service.settings = settings);
    }

    public void startService(int handle) {
        Service service = services.get(handle);
        if (service != null) post(() -> {
            if (!lan.contains(service)) lan.add(service);
            deliver(h -> h.onPttServiceStarted(null, new PttServiceStartedEvent()));
        });
    }

    /** Takes the service off the LAN and ends its sessions. */
    public void shutdownService(int handle) {
        Service service = services.remove(handle);
        if (service != null) post(() -> {
            lan.remove(service);
            for (CpPushToTalk session : service.sessions) session.hangUp();
        });
    }

    /** A session that start() offers to others; with an unknown handle start() reports an error. */
    public CpPushToTalk createPttSession(int serviceHandle) {
        return new CpPushToTalk(this, services.get(serviceHandle), null);
    }

    static int newHandle() { return handles.incrementAndGet(); }

    /** Calls every handler now; used on the callback thread only. */
    void deliver(Consumer<CpPushToTalkHandler> event) {
        for (CpPushToTalkHandler handler : handlers) event.accept(handler);
    }

    static void post(Runnable task) { schedule(0, task); }

    static void schedule(long delayMs, Runnable task) {
        callbacks.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** An IPv4 address as a number, or -1. */
    private static long ip(String text) {
        String[] parts = text.trim().split("\\.");
        if (parts.length != 4) return -1;
        long value = 0;
        for (String part : parts) {
            try {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) return -1;
                value = value * 256 + octet;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return value;
    }

    static final class Service {
        final CpPushToTalkApi api;
        final int handle;
        final List<CpPushToTalk> sessions = new ArrayList<>();
        PushToTalkServiceSettings settings = new PushToTalkServiceSettings();

        Service(CpPushToTalkApi api, int handle) {
            this.api = api;
            this.handle = handle;
        }

        String userName() { return settings.getSenderIdentity().getUserName(); }

        boolean reaches(Service peer) {
            if (peer.api == api || peer.settings.getUnicastPort() != settings.getUnicastPort()) return false;
            for (PushToTalkIpAddressRange range : settings.getUnicastIpRangesList()) {
                long start = ip(range.getIpAddrStart());
                if (start >= 0 && start <= peer.api.address && peer.api.address <= ip(range.getIpAddrEnd())) return true;
            }
            return false;
        }
    }
}

// Stands in for the vendor SDK's remote sync module (SipRemoteSyncApi): creates clients and registers handlers.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipRemoteSyncHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SipRemoteSyncApi {
    private static final Map<SipPhone, SipRemoteSyncApi> apis = new HashMap<>();
    private static final AtomicInteger handles = new AtomicInteger();

    private final Map<Integer, SipRemoteSync> syncs = new ConcurrentHashMap<>();

    /** One module per phone. */
    public static synchronized SipRemoteSyncApi get(SipPhone phone) {
        SipRemoteSyncApi api = apis.get(phone);
        if (api == null) {
            api = new SipRemoteSyncApi();
            apis.put(phone, api);
        }
        return api;
    }

    public SipRemoteSync Create(SipRemoteSyncHandler handler) {
        SipRemoteSync sync = new SipRemoteSync(handles.incrementAndGet(), handler);
        syncs.put(sync.handle(), sync);
        return sync;
    }

    /** Gives the client with this handle its handler, in place of the one it had: a client has one handler. */
    public void addHandler(int handle, SipRemoteSyncHandler handler) {
        SipRemoteSync sync = syncs.get(handle);
        if (sync != null) sync.addHandler(handler);
    }
}

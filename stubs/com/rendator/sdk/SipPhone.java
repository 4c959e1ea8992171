// Stand-in for the vendor SDK's phone: the object every SDK API works on; it owns the SDK's callback thread.
package com.rendator.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SipPhone {

    private final ExecutorService callbackThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sdk-callbacks");
        t.setDaemon(true);
        return t;
    });

    /** The call API made on this phone: it gets the calls to the accounts registered from this phone. */
    volatile SipCallApi callApi;

    /** Runs SDK work and its callbacks in order on the callback thread, after the caller has returned. */
    void post(Runnable work) {
        callbackThread.execute(work);
    }
}

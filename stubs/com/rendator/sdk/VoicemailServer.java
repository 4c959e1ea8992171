// Stand-in for the voicemail server: sends message-summary notifications (MWI) to the SIP accounts registered for a user.
package com.rendator.sdk;

import com.rendator.sdk.pb.Sipaccount.SipAccountEvents.MessageWaitingEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class VoicemailServer {

    public static final VoicemailServer SIP = new VoicemailServer();

    private final Map<String, Set<SipAccount>> registered = new HashMap<>();

    private VoicemailServer() {
    }

    synchronized void bind(String domain, String user, SipAccount account, boolean isRegistered) {
        Set<SipAccount> accounts = registered.computeIfAbsent(key(domain, user), k -> new HashSet<>());
        if (isRegistered) {
            accounts.add(account);
        } else {
            accounts.remove(account);
        }
    }

    /** Tells the accounts registered for user@domain how many new and old voice messages wait; returns how many were told. */
    public int notifyMessageSummary(String domain, String user, int newMessages, int oldMessages) {
        Set<SipAccount> accounts;
        synchronized (this) {
            accounts = new HashSet<>(registered.getOrDefault(key(domain, user), new HashSet<>()));
        }
        MessageWaitingEvent event = new MessageWaitingEvent(newMessages > 0, newMessages, oldMessages);
        accounts.forEach(a -> a.messageWaiting(event));
        return accounts.size();
    }

    private static String key(String domain, String user) {
        int colon = domain.lastIndexOf(':');
        return user + "@" + (colon < 0 ? domain : domain.substring(0, colon));
    }
}

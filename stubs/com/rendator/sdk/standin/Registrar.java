// Stand-in for the SIP registrar and the XMPP server the accounts sign in to: users, passwords and vCards per domain, in memory.
package com.rendator.sdk.standin;

import com.rendator.sdk.XmppServer;
import com.rendator.sdk.pb.Xmpproster.VCard;

import java.util.HashMap;
import java.util.Map;

public final class Registrar {

    public static final int OK = 200;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;

    public static final Registrar SIP = new Registrar();
    public static final Registrar XMPP = new Registrar();

    private final Map<String, Map<String, String>> passwords = new HashMap<>();
    private final Map<String, Object> contacts = new HashMap<>();
    private final Map<String, VCard> vCards = new HashMap<>();

    private Registrar() {
    }

    /** A domain is served without its port: "host:5060" and "host" are one domain. */
    public synchronized void addUser(String domain, String user, String password) {
        passwords.computeIfAbsent(host(domain), d -> new HashMap<>()).put(user, password);
    }

    /** The vCard the user publishes (XMPP). */
    public synchronized void setVCard(String domain, String user, VCard vCard) {
        vCards.put(user + "@" + host(domain), vCard);
    }

    /** The vCard of user@host, or null. */
    public synchronized VCard vCard(String address) {
        return vCards.get(address);
    }

    /** Forgets the users; for XMPP also every signed-in account, room, roster and stored item of the XMPP server. */
    public synchronized void clear() {
        passwords.clear();
        if (this == XMPP) {
            XmppServer.reset();
        }
        contacts.clear();
        vCards.clear();
    }

    /** OK for a known user with its password, FORBIDDEN for a wrong password, NOT_FOUND for an unknown user or domain. */
    public synchronized int register(String domain, String user, String password) {
        Map<String, String> users = passwords.get(host(domain));
        String known = users == null ? null : users.get(user);
        if (known == null) {
            return NOT_FOUND;
        }
        return known.equals(password) ? OK : FORBIDDEN;
    }

    /** Where calls to user@domain go while the user is registered: the SDK end that registered it. */
    public synchronized void bind(String domain, String user, Object contact) {
        contacts.put(user + "@" + host(domain), contact);
    }

    public synchronized void unbind(String domain, String user, Object contact) {
        contacts.remove(user + "@" + host(domain), contact);
    }

    /** The end registered for user@domain (the domain's port ignored), or null. */
    public synchronized Object contact(String address) {
        int at = address.lastIndexOf('@');
        return at < 0 ? null : contacts.get(address.substring(0, at) + "@" + host(address.substring(at + 1)));
    }

    private static String host(String domain) {
        int colon = domain.lastIndexOf(':');
        return colon < 0 ? domain : domain.substring(0, colon);
    }
}

// Stands in for the vendor SDK's push-to-talk session (CpPushToTalk): one call on the in-memory LAN of CpPushToTalkApi.
package com.rendator.sdk;

import com.rendator.sdk.pb.PushToTalk.PttIdentity;
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttIncomingCallEvent;
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttSessionErrorEvent;
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttSessionStateChangedEvent;
import com.rendator.sdk.pb.nano.PushToTalk.PushToTalkEvents;

import java.util.ArrayList;
import java.util.List;

import static com.rendator.sdk.pb.PushToTalk.PttSessionError_NotConnected;
import static com.rendator.sdk.pb.PushToTalk.PttSessionError_RecipientNotFound;
import static com.rendator.sdk.pb.PushToTalk.PttSessionError_ServiceNotStarted;

/**
 * An outgoing session (from createPttSession) offers itself on start() to the reached services, on a channel to all,
 * 1:1 to those whose sender user name is a recipient's; each gets an incoming session in Initiated. The caller goes
 * Initiated, then Active once every offer is accepted or rejected (unanswered offers are withdrawn after
 * {@link #ANSWER_TIMEOUT_MS}). Talk spurts (Active to Talking and back) and end (to Ending, then Idle) reach the
 * accepted sessions too; a 1:1 caller ends when its one peer hangs up. Failures report an error, then Ending and Idle.
 */
public class CpPushToTalk {
    static final long ANSWER_TIMEOUT_MS = 3000;
    private static final int IDLE = 0, INITIATED = 1, ACTIVE = 2, TALKING = 3, ENDING = 4;

    private final int handle = CpPushToTalkApi.newHandle();
    private final CpPushToTalkApi api;
    private final CpPushToTalkApi.Service service;
    /** The outgoing session that offered this one; null for an outgoing session. */
    private final CpPushToTalk caller;
    private final List<PttIdentity> recipients = new ArrayList<>();
    private final List<CpPushToTalk> peers = new ArrayList<>();
    private String channelId = "";
    private int state, connected, total, pending;

    CpPushToTalk(CpPushToTalkApi api, CpPushToTalkApi.Service service, CpPushToTalk caller) {
        this.api = api;
        this.service = service;
        this.caller = caller;
    }

    public int handle() { return handle; }

    public void setChannel(String channelId) { CpPushToTalkApi.post(() -> this.channelId = channelId); }

    public void addRecipient(com.rendator.sdk.pb.nano.PushToTalk.PttIdentity recipient) {
        CpPushToTalkApi.post(() -> recipients.add(new PttIdentity(recipient)));
    }

    public void start() { CpPushToTalkApi.post(this::offer); }

    public void startTalkSpurt() { CpPushToTalkApi.post(() -> spurt(ACTIVE, TALKING)); }

    public void endTalkSpurt() { CpPushToTalkApi.post(() -> spurt(TALKING, ACTIVE)); }

    public void end() { CpPushToTalkApi.post(this::hangUp); }

    public void accept() { CpPushToTalkApi.post(() -> answer(true)); }

    /** Declines an incoming session; no event follows on this side. */
    public void reject() { CpPushToTalkApi.post(() -> answer(false)); }

    private void offer() {
        if (caller != null || state != IDLE) return;
        to(INITIATED);
        if (service == null || !CpPushToTalkApi.lan.contains(service)) {
            fail(PttSessionError_ServiceNotStarted);
            return;
        }
        track(service, this);
        for (CpPushToTalkApi.Service peer : new ArrayList<>(CpPushToTalkApi.lan)) {
            if (service.reaches(peer) && (!channelId.isEmpty() || isRecipient(peer.userName()))) peers.add(incomingAt(peer));
        }
        total = pending = peers.size();
        if (channelId.isEmpty() && total == 0) {
            fail(PttSessionError_RecipientNotFound);
            return;
        }
        for (CpPushToTalk peer : new ArrayList<>(peers)) {
            PushToTalkEvents.PttIncomingCallEvent event = new PushToTalkEvents.PttIncomingCallEvent();
            event.channelId = channelId;
            event.callerIdentity = service.settings.getSenderIdentity().getNano();
            event.currentState = INITIATED;
            peer.api.deliver(h -> h.onPttIncomingCall(peer, new PttIncomingCallEvent(event)));
        }
        if (pending == 0) resolve();
        else CpPushToTalkApi.schedule(ANSWER_TIMEOUT_MS, () -> {
            if (state != INITIATED) return;
            for (CpPushToTalk peer : peers) if (peer.state == INITIATED) peer.finish();
            resolve();
        });
    }

    private boolean isRecipient(String userName) {
        for (PttIdentity recipient : recipients) if (recipient.getUserName().equals(userName)) return true;
        return false;
    }

    private CpPushToTalk incomingAt(CpPushToTalkApi.Service peer) {
        CpPushToTalk incoming = new CpPushToTalk(peer.api, peer, this);
        incoming.channelId = channelId;
        incoming.state = INITIATED;
        incoming.total = 1;
        track(peer, incoming);
        return incoming;
    }

    private static void track(CpPushToTalkApi.Service service, CpPushToTalk session) {
        service.sessions.removeIf(s -> s.state == IDLE);
        service.sessions.add(session);
    }

    private void answer(boolean accepted) {
        if (caller == null || state != INITIATED) return;
        if (accepted) {
            connected = 1;
            caller.connected++;
            to(ACTIVE);
        } else {
            state = IDLE;
        }
        caller.answered();
    }

    private void answered() {
        if (--pending == 0 && state == INITIATED) resolve();
    }

    private void resolve() {
        if (channelId.isEmpty() && connected == 0) fail(PttSessionError_NotConnected);
        else to(ACTIVE);
    }

    private void spurt(int from, int next) {
        if (caller != null || state != from) return;
        to(next);
        for (CpPushToTalk peer : peers) if (peer.state == from) peer.to(next);
    }

    void hangUp() {
        if (state == IDLE || state == ENDING) return;
        int was = state;
        finish();
        if (caller != null) caller.left(was);
        else for (CpPushToTalk peer : peers) if (peer.state != IDLE && peer.state != ENDING) peer.finish();
    }

    /** A called session hung up in the given state. */
    private void left(int peerState) {
        if (peerState == INITIATED) {
            answered();
            return;
        }
        connected--;
        if (channelId.isEmpty() && connected == 0 && (state == ACTIVE || state == TALKING)) hangUp();
    }

    private void fail(int errorCode) {
        api.deliver(h -> h.onPttSessionError(this, new PttSessionErrorEvent(errorCode)));
        finish();
    }

    private void finish() {
        to(ENDING);
        to(IDLE);
    }

    private void to(int next) {
        int previous = state;
        state = next;
        PttSessionStateChangedEvent event = new PttSessionStateChangedEvent(previous, next, connected, total, channelId);
        api.deliver(h -> h.onPttSessionStateChanged(this, event));
    }
}

/*
 * Tracks each SIP call in two places: mCalls, keyed by SDK handle, which SDK threads touch under
 * its lock, and CallsApi, which changes only inside posts to the main looper. A new SDK call API
 * is built whenever the stack stream emits. call() dials through the current API, and state events
 * arrive in mSipCallHandler, which finds or creates the CallInfo and posts handleCallState. An
 * Ended event removes the call from both places and writes its call log row, using the final SIP
 * status and the owner from Settings.
 */
package com.lanvino.common.controller.phone;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApi;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipCall;
import com.rendator.sdk.SipCallApi;
import com.rendator.sdk.handler.SipCallHandler;
import com.rendator.sdk.pb.Sipcall;

import io.reactivex.Observable;

/**
 * Places, answers and ends the SIP calls through the SDK's call API of the current SIP stack, keeps them in
 * {@link CallsApi} on the main thread and records each finished call in the call log.
 */
public class PhoneController implements IPhoneCtrlEvents {

    private static final String TAG = "PhoneController";

    private final IAccounts mAccounts;
    private final Settings mSettings;
    private final CallLogApi mCallLogApi;
    private final CallsApi mCallsApi = new CallsApi();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** The calls by SDK handle; guarded by itself. */
    private final SparseArray<CallInfo> mCalls = new SparseArray<>();
    /**
     * Written by the stack subscription and read by call() on the caller's thread. It is volatile
     * so a newly built API is seen, and call() reads it once so that the null check and Dial use
     * the same instance.
     */
    private volatile SipCallApi mSipCallApi;
    /**
     * Only the last choice; nothing here reroutes audio.
     */
    private EPhoneAudioOutput mAudioOutput = EPhoneAudioOutput.eHandsetEarpiece;
    /**
     * Replaced by each failing call() and left as it is by a successful one.
     */
    private PhoneCtrlError mLastError = new PhoneCtrlError("");

    private final SipCallHandler mSipCallHandler = new SipCallHandler() {
        @Override
        public void onCallStateChanged(SipCall call, Sipcall.SipCallEvents.CallStateChangedEvent event) {
            Log.d(TAG, "call " + call.Handle() + ": " + event);
            CallInfo info;
            synchronized (mCalls) {
                info = mCalls.get(call.Handle());
                // A handle not in mCalls belongs to a call that call() did not dial. It is tied to
                // the account found by the call's local address, and the call is rejected when no
                // account matches.
                if (info == null) {
                    Account account = mAccounts.getAccount(call.GetLocalAddress());
                    if (account == null) {
                        CrashInDebug.with(TAG, "No account for the call to " + call.GetLocalAddress());
                        call.Reject();
                        return;
                    }
                    // The call type is unknown outside call(), so Generic is used, and the display
                    // name comes from the SDK.
                    info = new CallInfo(new CallData(call, account, CallData.ECallType.Generic), call.GetRemoteDisplayName());
                    mCalls.put(call.Handle(), info);
                }
            }
            // The state is applied on the main thread, so CallsApi and its listeners are only ever
            // touched there.
            CallInfo changed = info;
            mMainHandler.post(() -> handleCallState(changed, event));
        }
    };

    /** Makes its SDK call API on each SIP stack that {@code sipStacks} gives. */
    public PhoneController(Observable<SipStackManager> sipStacks, IAccounts accounts, Settings settings, CallLogApi callLogApi) {
        mAccounts = accounts;
        mSettings = settings;
        mCallLogApi = callLogApi;
        // Each emitted stack replaces mSipCallApi. An error only reports, and by Rx rules the
        // stream then ends, so later stacks are not received.
        sipStacks.subscribe(stack -> mSipCallApi = new SipCallApi(stack.getSipPhone(), mSipCallHandler),
                t -> CrashInDebug.with(TAG, t));
    }

    @Override
    public CallsApi getCallsApi() {
        return mCallsApi;
    }

    @Override
    public int getCallCount() {
        // Counts a call only after its Calling or Incoming event has run on the main thread, so a
        // call dialed a moment ago is not counted yet.
        return mCallsApi.getCalls().size();
    }

    /**
     * Calls {@code address} (a number or user@domain) from the account with this nickname, else from the
     * primary account. False, with {@link #getLastError()} telling why, when no registered account can call.
     */
    public boolean call(String address, String accountNickname, String displayName, CallData.ECallType callType) {
        // An unknown or null nickname matches no account (equals with null is false), so the
        // primary account is used instead.
        Account account = mAccounts.getAccount(a -> a.getNickname().equals(accountNickname));
        if (account == null) {
            account = mAccounts.getPrimaryAccount();
        }
        SipCallApi sipCallApi = mSipCallApi;
        // Fails when there is no account, when no SIP stack has been emitted yet, or when the
        // account is not Registered.
        if (account == null || sipCallApi == null || account.getState() != ERegistrationState.Registered) {
            mLastError = new PhoneCtrlError(account == null ? "No account to call from" : "The account is not registered");
            Log.w(TAG, "call: " + mLastError.getDescription());
            return false;
        }
        // A bare number takes the domain of the account identifier: "1234" from account "u@d"
        // becomes "1234@d". An identifier without '@' gives indexOf -1, so the whole identifier is
        // used as the domain.
        String to = address.contains("@") ? address : address + "@" + account.getIdentifier().substring(account.getIdentifier().indexOf('@') + 1);
        // Dial and put run under the lock, so an event handled on another thread waits for the put
        // and finds this CallInfo, with the caller's display name and type, instead of creating a
        // Generic one.
        synchronized (mCalls) {
            SipCall call = sipCallApi.Dial(account.getIdentifier(), account.getStr(EAccountSetting.DisplayName), to);
            mCalls.put(call.Handle(), new CallInfo(new CallData(call, account, callType), displayName));
        }
        return true;
    }

    /** Hangs up the call with this id; an incoming call that still rings is declined. */
    public void hangUp(int callId) {
        // An id not in mCalls, such as an already ended call, is ignored.
        CallInfo call = find(callId);
        if (call != null) {
            call.getCallData().getSdkCall().End();
        }
    }

    @Override
    public void incomingVoipCallDeclined(int callId) {
        CallInfo call = find(callId);
        if (call != null) {
            // Reject rather than End. The call leaves mCalls and CallsApi only when its Ended
            // event arrives.
            call.getCallData().getSdkCall().Reject();
        }
    }

    public PhoneCtrlError getLastError() {
        return mLastError;
    }

    /** The SDK stand-in carries no audio, so there is nothing to mute. */
    public void setMicrophoneMute(boolean mute, boolean byUser) {
        Log.d(TAG, "setMicrophoneMute: " + mute + (byUser ? " by the user" : ""));
    }

    public EPhoneAudioOutput getPhoneAudioOutput() {
        return mAudioOutput;
    }

    public void setPhoneAudioOutput(EPhoneAudioOutput output) {
        // Listeners are told only of real changes, and only on the main thread.
        if (output != mAudioOutput) {
            mAudioOutput = output;
            mMainHandler.post(() -> mCallsApi.notifyOutputChanged(output));
        }
    }

    private CallInfo find(int callId) {
        synchronized (mCalls) {
            return mCalls.get(callId);
        }
    }

    private void handleCallState(CallInfo call, Sipcall.SipCallEvents.CallStateChangedEvent event) {
        // Only the listed states act; any other state leaves the call as it is.
        switch (event.getCallState()) {
            case Calling:
            case Incoming:
                // CallInfo already starts in INCOMING or CALLING, so adding the call is enough.
                mCallsApi.add(call);
                break;
            case Ringing:
                call.setState(CallInfo.ECallState.RINGING);
                mCallsApi.update(call);
                break;
            case Connected:
                // A non-zero connect time is what makes the call log treat the call as answered
                // and gives it a duration; a call that never connects keeps 0.
                call.getCallData().setConnectTime(System.currentTimeMillis());
                call.setState(CallInfo.ECallState.ACTIVE);
                mCallsApi.update(call);
                break;
            case Ended:
                synchronized (mCalls) {
                    // Removed by handle, so a later hangUp or decline for this id finds nothing.
                    mCalls.remove(call.getCallId());
                }
                call.setState(CallInfo.ECallState.ENDED);
                mCallsApi.remove(call);
                // The final SIP status lets the call log tell a call declined with 603 from a
                // missed one.
                record(call, event.getSignalingStatusCode());
                break;
        }
    }

    private void record(CallInfo call, int endStatusCode) {
        // A null owner is stored as an empty string.
        String owner = mSettings.getOwner() != null ? mSettings.getOwner() : "";
        // The insert runs as its own Rx stream; the row id is only logged, and a failure is only
        // reported.
        mCallLogApi.put(CallLogRecordsKt.toCallLogEntity(call.getCallData(), call.getRemoteDisplayName(), endStatusCode,
                        System.currentTimeMillis(), owner), true)
                .subscribe(id -> Log.d(TAG, "call " + call.getCallId() + " recorded as " + id), t -> CrashInDebug.with(TAG, t));
    }
}

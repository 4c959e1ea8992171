package com.lanvino.common.controller.accounts.core.registration.channels;

import android.content.Context;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.CrashInDebug;
import com.rendator.sdk.android.SipPhoneAndroid;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One way an account signs in (SIP, XMPP, remote sync). Every action runs on the one action
 * thread that all channels share, so a channel's state changes in order. A state whose common
 * meaning is Registering or Unregistering must be left within {@link #STATE_CHANGE_TIMEOUT_MS},
 * or {@link #stateChangeTimeout()} runs.
 */
public abstract class AbstractRegistrationChannel {

    private static final String TAG = "AbstractRegistrationChannel";
    public static final long STATE_CHANGE_TIMEOUT_MS = 30_000;

    private static final ScheduledExecutorService sActionThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "registration-actions");
        t.setDaemon(true);
        return t;
    });

    protected final Context mContext;
    protected final SipPhoneAndroid mSipPhone;
    protected final AccountData mAccountData;
    private final IRegistrationChannelObserver mObserver;
    private final String mId;

    protected IRegistrationChannelState mState;
    private ScheduledFuture<?> mTimeout;

    public AbstractRegistrationChannel(Context context, SipPhoneAndroid sipPhone, AccountData accountData,
                                       IRegistrationChannelObserver observer, String id) {
        mContext = context;
        mSipPhone = sipPhone;
        mAccountData = accountData;
        mObserver = observer;
        mId = id;
    }

    public abstract ERegistrationChannel getChannel();

    /** The account settings whose change makes an enabled account register this channel again. */
    public abstract Set<EAccountSetting> getAccountSettings();

    public abstract Set<ESetting> getGlobalSettings();

    protected abstract void createAction(RegistrationAction action);

    protected abstract void deleteAction(RegistrationAction action);

    protected abstract void registerAction(RegistrationAction action);

    protected abstract void unregisterAction(RegistrationAction action);

    protected abstract void stateChangeAction(RegistrationAction action);

    protected abstract void stateChangeTimeout();

    public String getId() {
        return mId;
    }

    public IRegistrationChannelState getState() {
        return mState;
    }

    /** Sets the state, arms or cancels the timeout and tells the observer. Called on the action thread. */
    protected void setState(IRegistrationChannelState state, IRegistrationChannelError error, RegistrationRequestContext requestContext) {
        AccountsLog.d(TAG, mId + " " + mState + " -> " + state + (error != null ? " " + error : "")
                + " (" + requestContext.getOrigin().getName() + ")");
        mState = state;
        if (mTimeout != null) {
            mTimeout.cancel(false);
            mTimeout = null;
        }
        ERegistrationState common = state.getState();
        if (common == ERegistrationState.Registering || common == ERegistrationState.Unregistering) {
            mTimeout = sActionThread.schedule(this::onTimeout, STATE_CHANGE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        mObserver.onChannelStateChanged(this, state, error, requestContext);
    }

    /** Queues the action on the action thread, where the handler for its kind runs. */
    public void putOnThread(RegistrationAction action) {
        sActionThread.execute(() -> {
            try {
                switch (action.getAction()) {
                    case Create: createAction(action); break;
                    case Delete: deleteAction(action); break;
                    case Register: registerAction(action); break;
                    case Unregister: unregisterAction(action); break;
                    case StateChange: stateChangeAction(action); break;
                }
            } catch (RuntimeException e) {
                CrashInDebug.with(TAG, e);
            }
        });
    }

    private void onTimeout() {
        mTimeout = null;
        stateChangeTimeout();
    }
}

package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.rendator.sdk.XmppAccount;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One account as {@link Accounts} keeps it: its settings, whether it is enabled, and the state of
 * each registration channel. The account's state is the state of its first channel.
 */
public class Account {

    private final int mId;
    private final AccountData mData;
    private volatile boolean mEnabled;
    private final boolean mTemporary;
    private final Map<ERegistrationChannel, IRegistrationChannelState> mChannelStates = new LinkedHashMap<>();
    private final Map<ERegistrationChannel, IRegistrationChannelError> mChannelErrors = new EnumMap<>(ERegistrationChannel.class);
    private volatile XmppAccount mSdkXmppAccount;

    Account(int id, AccountData data, boolean enabled, boolean temporary) {
        mId = id;
        mData = data;
        mEnabled = enabled;
        mTemporary = temporary;
    }

    public int getId() {
        return mId;
    }

    public EAccountType getType() {
        return mData.getType();
    }

    public AccountData getData() {
        return mData;
    }

    /** user@domain, the domain without its port. */
    public String getIdentifier() {
        String domain = getStr(EAccountSetting.Domain);
        int colon = domain.lastIndexOf(':');
        return getStr(EAccountSetting.UserName) + "@" + (colon < 0 ? domain : domain.substring(0, colon));
    }

    public String getNickname() {
        return getStr(EAccountSetting.AccountName);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /** A temporary account is not persisted. */
    public boolean isTemporary() {
        return mTemporary;
    }

    public String getStr(EAccountSetting key) {
        return mData.getStr(key);
    }

    public boolean getBool(EAccountSetting key) {
        return mData.getBool(key);
    }

    public int getInt(EAccountSetting key) {
        return mData.getInt(key);
    }

    public synchronized ERegistrationState getState() {
        return mChannelStates.isEmpty() ? ERegistrationState.Unregistered : mChannelStates.values().iterator().next().getState();
    }

    /** Null when the account has no such channel. */
    public synchronized IRegistrationChannelState getChannelState(ERegistrationChannel channel) {
        return mChannelStates.get(channel);
    }

    /** The error the channel's last state came with, or null. */
    public synchronized IRegistrationChannelError getChannelError(ERegistrationChannel channel) {
        return mChannelErrors.get(channel);
    }

    synchronized void setChannelState(ERegistrationChannel channel, IRegistrationChannelState state, IRegistrationChannelError error) {
        mChannelStates.put(channel, state);
        if (error == null) {
            mChannelErrors.remove(channel);
        } else {
            mChannelErrors.put(channel, error);
        }
    }

    /** The SDK account of this account's XMPP channel, null until that channel exists. */
    public XmppAccount getSdkXmppAccount() {
        return mSdkXmppAccount;
    }

    public void setSdkXmppAccount(XmppAccount sdkXmppAccount) {
        mSdkXmppAccount = sdkXmppAccount;
    }

    @Override
    public String toString() {
        return "Account{" + mId + " " + getType() + " " + getIdentifier() + (mEnabled ? "" : " disabled") + "}";
    }
}

/*
 * Keeps, for each account id, that account's channel list and the enabled value it last acted on.
 * It turns account changes into Create, Register, Unregister and Delete actions queued on each
 * channel. start takes on the existing accounts and subscribes to changes. A change notice is
 * handled in a fixed order: removed accounts first, then added ones, then updated ones. All
 * bookkeeping runs under the manager's lock, while channels carry out actions on their own thread.
 * Their states flow back through a per-account observer into Accounts.
 */
package com.lanvino.common.controller.accounts.core.registration;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drives the registration channels of every account: creates them when an account appears,
 * registers them while the account is enabled, registers again when a setting a channel uses
 * changes, and unregisters and deletes them when the account goes. Each channel state is handed
 * to {@link Accounts}, which derives the account's state from it.
 */
public abstract class AbstractRegistrationManager {

    /** A channel of one account. */
    public static final class RegistrationChannelId {
        private final int mAccountId;
        private final ERegistrationChannel mChannel;

        public RegistrationChannelId(int accountId, ERegistrationChannel channel) {
            mAccountId = accountId;
            mChannel = channel;
        }

        public int getAccountId() {
            return mAccountId;
        }

        public ERegistrationChannel getChannel() {
            return mChannel;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RegistrationChannelId && ((RegistrationChannelId) o).mAccountId == mAccountId
                    && ((RegistrationChannelId) o).mChannel == mChannel;
        }

        @Override
        public int hashCode() {
            // Equal ids hash equally; account 2 hashes to 62 plus the hash of its channel
            // constant.
            return mAccountId * 31 + mChannel.hashCode();
        }

        @Override
        public String toString() {
            return mAccountId + "/" + mChannel;
        }
    }

    private final Accounts mAccounts;
    /**
     * An id present here means its channels were created and not yet deleted.
     */
    private final Map<Integer, List<AbstractRegistrationChannel>> mChannels = new HashMap<>();
    /**
     * The enabled value the channels were last driven to. It is compared with the account's
     * current flag to choose Register or Unregister.
     */
    private final Map<Integer, Boolean> mEnabled = new HashMap<>();

    /**
     * One fixed reference, so destroy detaches the same object that start attached.
     */
    private final IAccountsChangeObserver mChangeObserver = this::onAccountsChanged;

    protected AbstractRegistrationManager(Accounts accounts) {
        mAccounts = accounts;
    }

    /**
     * The channels for an account, the one its state follows first, each in its unregistered
     * state and with its {@link RegistrationChannelId} as its id.
     */
    protected abstract List<AbstractRegistrationChannel> createChannels(Account account, IRegistrationChannelObserver observer);

    /** Takes on the accounts there are now and follows their changes. */
    public synchronized void start() {
        mAccounts.attachChangeObserver(mChangeObserver);
        for (Account account : mAccounts.getAccounts()) {
            added(account);
        }
    }

    /** Unregisters and deletes every channel. */
    public synchronized void destroy() {
        mAccounts.detachChangeObserver(mChangeObserver);
        for (Account account : mAccounts.getAccounts()) {
            removed(account);
        }
    }

    private synchronized void onAccountsChanged(AccountsChangeInfo changes) {
        for (Account account : changes.getRemovedAccounts()) {
            removed(account);
        }
        for (Account account : changes.getAddedAccounts()) {
            added(account);
        }
        for (Account account : changes.getUpdatedAccounts()) {
            updated(account, changes.getChangedSettings(account));
        }
    }

    private void added(Account account) {
        // Tags each channel callback with this account's id and the channel kind before handing it
        // to Accounts.
        IRegistrationChannelObserver observer = (channel, state, error, requestContext) ->
                mAccounts.onChannelStateChanged(account, new RegistrationChannelId(account.getId(), channel.getChannel()), state, error);
        List<AbstractRegistrationChannel> channels = createChannels(account, observer);
        mChannels.put(account.getId(), channels);
        for (AbstractRegistrationChannel channel : channels) {
            // Reports each channel's starting state before any action runs, so the account has a
            // state for every channel from the start.
            mAccounts.onChannelStateChanged(account, new RegistrationChannelId(account.getId(), channel.getChannel()), channel.getState(), null);
            channel.putOnThread(action(ERegistrationAction.Create, "account added"));
        }
        // Starting from false makes the updated call below treat an enabled account as newly
        // enabled, so Register is queued after Create.
        mEnabled.put(account.getId(), false);
        updated(account, Collections.emptySet());
    }

    private void removed(Account account) {
        List<AbstractRegistrationChannel> channels = mChannels.remove(account.getId());
        if (channels == null) {
            return;
        }
        // Present whenever channels were found, because added stores both together.
        boolean enabled = mEnabled.remove(account.getId());
        // Unregister is queued only if the channels were driven to enabled. Delete is queued for
        // each channel, after any Unregister, on the same thread.
        for (AbstractRegistrationChannel channel : channels) {
            if (enabled) {
                channel.putOnThread(action(ERegistrationAction.Unregister, "account removed"));
            }
            channel.putOnThread(action(ERegistrationAction.Delete, "account removed"));
        }
    }

    private void updated(Account account, Set<EAccountSetting> changedSettings) {
        List<AbstractRegistrationChannel> channels = mChannels.get(account.getId());
        if (channels == null) {
            return;
        }
        boolean wasEnabled = mEnabled.put(account.getId(), account.isEnabled());
        for (AbstractRegistrationChannel channel : channels) {
            // True when the account stays enabled and a setting this channel uses has changed, so
            // the channel must register anew.
            boolean again = wasEnabled && account.isEnabled() && !Collections.disjoint(changedSettings, channel.getAccountSettings());
            // Examples: disabled to enabled queues only Register; enabled to disabled queues only
            // Unregister. Staying enabled with a used setting changed queues Unregister, then
            // Register. Staying enabled with only unrelated settings changed queues nothing.
            if (wasEnabled && (again || !account.isEnabled())) {
                channel.putOnThread(action(ERegistrationAction.Unregister, again ? "settings changed" : "account disabled"));
            }
            if (account.isEnabled() && (again || !wasEnabled)) {
                channel.putOnThread(action(ERegistrationAction.Register, again ? "settings changed" : "account enabled"));
            }
        }
    }

    /**
     * Pairs the action kind with a request context whose origin text the channel logs on each
     * state change.
     */
    private static RegistrationAction action(ERegistrationAction kind, String origin) {
        return new RegistrationAction(kind, new RegistrationRequestContext(new RegistrationRequestContext.Origin(origin)));
    }
}

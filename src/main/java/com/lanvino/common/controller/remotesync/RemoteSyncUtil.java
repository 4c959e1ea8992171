/*
 * Keeps timers and answers remote-sync questions about accounts and conversations. Per-id timers
 * live in a map, each backed by a runnable on a main-looper `Handler` that removes its own entry
 * after ten seconds. `contains` then tells whether an id is still inside its window. A separate
 * `isAlreadyStarted` flag is set for ten seconds by the no-argument `setTimer`. The static helpers
 * read feature settings and account state to decide eligibility, and they build or split
 * "scheme:user@domain" sync strings.
 */
package com.lanvino.common.controller.remotesync;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.roomdb.entities.ChatData;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * `initialize` must be called before any timer or map method, because the handler and map stay
 * null until then.
 */
public class RemoteSyncUtil {

    private Handler             handler;
    private Map<String, Runnable> runnables;

    private boolean isAlreadyStarted = false;

    /**
     * Calling this again replaces the handler and map, and runnables already posted to the old
     * handler keep running against the new map.
     */
    public void initialize() {
        handler = new Handler(Looper.getMainLooper());
        runnables = new HashMap<String, Runnable>();
    }

    /**
     * The id stays in the map for ten seconds, unless `removeTimer` or `removeAllRunnables` clears
     * it first. Setting the same id again replaces the map entry while the earlier runnable stays
     * posted, and whichever runnable fires first removes the entry.
     */
    public void setTimer(final String id) {
        Runnable runnable = () -> {
            Runnable storedRunnable = runnables.remove(id);
            if (storedRunnable != null) {
                handler.removeCallbacks(storedRunnable);
            }
        };
        runnables.put(id, runnable);
        handler.postDelayed(runnable, 10000);
    }

    /**
     * The flag is true for ten seconds, then the posted runnable resets it. A second call posts
     * another reset, so the first reset may clear the flag before the second window ends.
     */
    public void setTimer() {
        Runnable runnable = () -> isAlreadyStarted = false;
        isAlreadyStarted = true;
        handler.postDelayed(runnable, 10000);
    }

    public void removeTimer(String id) {
        Runnable runnable = runnables.remove(id);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public boolean contains(String id) {
        return runnables.containsKey(id);
    }

    public void removeAllRunnables() {
        // A null token removes every callback posted to this handler, including the flag reset
        // from `setTimer()`, which then stays true until `setIsAlreadyStarted` clears it.
        handler.removeCallbacksAndMessages(null);
        runnables.clear();
    }

    public boolean isAlreadyStarted() {
        return isAlreadyStarted;
    }

    public void setIsAlreadyStarted(boolean b) {
        isAlreadyStarted = b;
    }

    public static boolean checkFeature() {
        return BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureRemoteSync);
    }

    /**
     * The lookup may find no account; the `Account` overload's null check turns that into false.
     */
    private boolean remoteSyncEnabled(final String userAtDomain, EAccountType accountType) {
        return remoteSyncEnabled(
                BriaGraph.INSTANCE.getAccounts()
                .getAccount(AccountsFilter.USER_AT_DOMAIN(userAtDomain, accountType)));
    }

    public boolean remoteSyncEnabled(ImConversationData chatData) {
        // Group chats and any type other than XMPP or SMS_API are rejected before the account
        // lookup.
        return chatData != null
                && !chatData.isGroupChat()
                && (chatData.getType() == ChatType.XMPP.getTypeId() || chatData.getType() == ChatType.SMS_API.getTypeId())
                && remoteSyncEnabled(chatData.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(chatData.getType()));
    }

    public boolean remoteSyncEnabled(ChatData chatData) {
        return chatData != null
                && (chatData.getType() == ChatType.XMPP || chatData.getType() == ChatType.SMS_API)
                && remoteSyncEnabled(chatData.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(chatData.getType().getTypeId()));
    }

    public static boolean remoteSyncEnabled(final Account account) {
        // Requires the account to be registered and the feature flag to be on. On top of that,
        // either remote sync is enabled on the account, or it is an XMPP account using push
        // notifications.
        return account != null && checkFeature() && account.getState() == ERegistrationState.Registered && (account.getBool(EAccountSetting.RemoteSyncEnabled) || (account.getType() == EAccountType.Xmpp && account.getBool(EAccountSetting.UsePushNotifications)));
    }

    public static boolean xmppPushEnabledWithNoProvisioning(Account account) {
        // The account is dereferenced, so it must be non-null.
        return account.getType() == EAccountType.Xmpp
                && account.getBool(EAccountSetting.UsePushNotifications)
                && !BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureProvisioning);
    }

    public static String createAccountSyncString(AccountData account) {
        if (account.getType() == EAccountType.SmsApi) {
            return "tel:" + account.getStr(EAccountSetting.UserName);
        }
        if (account.getType() == EAccountType.Sip) {
            String domain = account.getStr(EAccountSetting.Domain);
            return "sip:" + account.getStr(EAccountSetting.UserName) + "@" + (domain.contains(":") ? domain.substring(0, domain.lastIndexOf(":")) : domain);
        }
        String domain = account.getStr(EAccountSetting.Domain);
        return "xmpp:" + account.getStr(EAccountSetting.UserName) + "@" + (domain.contains(":") ? domain.substring(0, domain.lastIndexOf(":")) : domain);
    }

    public static String createAccountSyncString(final String userAtDomain, EAccountType accountType) {
        // The found account is dereferenced, so an account matching `userAtDomain` and type must
        // exist.
        return createAccountSyncString(
                BriaGraph.INSTANCE.getAccounts()
                .getAccount(AccountsFilter.USER_AT_DOMAIN(userAtDomain, accountType)).getData());
    }

    public static List<Account> getActiveSyncableXmppAccounts() {
        List<Account> validAccounts = BriaGraph.INSTANCE.getAccounts().getAccounts(new IAccountsFilter(){
            @Override
            public boolean pass(@NonNull Account a) {
                // Registration is checked on the XMPP channel only, whereas `remoteSyncEnabled`
                // checks the account's overall state.
                return a.getType() == EAccountType.Xmpp
                        && a.getChannelState(ERegistrationChannel.Xmpp).getState() == ERegistrationState.Registered
                        && a.getBool(EAccountSetting.RemoteSyncEnabled);
            }
        });
        return validAccounts;
    }
    
    /**
     * Section 2 returns everything after the first ':', any other section
     * the part after the last ':'. Returns an empty string when there is no ':'.
     */
    public static String parseAccountSyncString(String syncString, int section) {
        String retVal = "";
        // Example: "xmpp:alice@host" with section 2 gives "alice@host". "sip:a:b" gives "b" for
        // section 1 and "a:b" for section 2.
        if (!TextUtils.isEmpty(syncString) && syncString.contains(":")) {
            if (section == 2) {
                retVal = syncString.substring(syncString.indexOf(":") + 1);
            } else {
                retVal = syncString.substring(syncString.lastIndexOf(":") + 1);
            }
        }
        return retVal;
    }

}

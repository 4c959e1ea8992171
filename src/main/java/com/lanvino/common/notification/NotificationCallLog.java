/*
 * Maintains the missed-call notification from a live list of unread missed calls combined with the
 * missed-call notification setting. The constructor makes one combineLatest subscription over both
 * streams, with the call list debounced by 200 ms on the io scheduler, and each emission rebuilds
 * or cancels the notification. On Android O and later it deletes the old call history channel and
 * creates a silent, low-importance one. Dismissing the notification fires a service intent with
 * ACTION_CALL_LOG_DISMISS, the action handleAction reacts to by marking the call log, and the
 * push-to-talk log when enabled, as read. destroy disposes both subscriptions.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.broadworks.BroadworksModule;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.calllog.CallLogExtensionsKt;
import com.lanvino.common.controller.calllog.PttCallLog;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.rx.RxSettings;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationCallLog {

    private final static String TAG = NotificationCallLog.class.getSimpleName();

    private final Context mAppContext;
    private final Settings mSettings;
    private final IAccounts mAccountsC;
    private final PttCallLog mPttCallLog;
    private final NotificationManagerCompat mNotificationManager;
    /**
     * Holds the latest mark-read request; markAllRead disposes it before starting a new one, so
     * only one runs at a time.
     */
    @Nullable
    private Disposable mClearMissedCallsDisposable;
    @Nullable
    private Disposable mMainDisposable;

    @NonNull
    private final CallLogApi mCallLogApi;

    NotificationCallLog(final Context inAppContext,
                        final IAccounts inAccC,
                        final NotificationManagerCompat inNotificationManager,
                        final NotificationManager inAndroidNotificationManager,
                        final @NonNull CallLogApi inCallLogApi,
                        final @NonNull PttCallLog inPttCallLog, RxSettings inRxSettings) {
        mAppContext = inAppContext;
        mNotificationManager = inNotificationManager;
        mSettings = Settings.get(mAppContext);
        mAccountsC = inAccC;
        mCallLogApi = inCallLogApi;
        mPttCallLog = inPttCallLog;

        // combineLatest emits only after both sources have emitted at least once, and then on each
        // change of either; three call-list changes within 200 ms yield a single rebuild. After an
        // error, CrashInDebug receives it and the subscription ends, so no further updates arrive.
        mMainDisposable = Observable.combineLatest(inRxSettings.getNotificationsMissedCallEnabled(), mCallLogApi.getUnreadMissedCalls()
                        .debounce(200L, TimeUnit.MILLISECONDS, Schedulers.io())
                        .toObservable(),
                (isMissedCallsNotificationsEnabled, missedCalls) -> Pair.create(isMissedCallsNotificationsEnabled, missedCalls))
                .subscribe(pair -> updateMissedCallNotification(pair.first, pair.second), throwable -> CrashInDebug.with(TAG, throwable));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The old channel is deleted because an existing channel's importance and sound cannot
            // be changed by recreating it under the same id.
            inAndroidNotificationManager.deleteNotificationChannel(NotificationChannelId.CALL_HISTORY_CHANNEL_ID_OLD);
            String name = mAppContext.getString(R.string.tNotificationChannelCallHistoryTitle);
            NotificationChannel channel = new NotificationChannel(NotificationChannelId.CALL_HISTORY_CHANNEL_ID,
                    name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.enableLights(true);
            // Setting the sound to null keeps the channel silent while reusing its current audio
            // attributes.
            channel.setSound(null, channel.getAudioAttributes());
            inAndroidNotificationManager.createNotificationChannel(channel);
        }
    }

    public void destroy() {
        dispose(mClearMissedCallsDisposable);
        dispose(mMainDisposable);
    }

    void handleAction(Intent intent) {
        // A null intent, a missing action or any other action is ignored.
        if (intent != null && intent.getAction() != null && "ACTION_CALL_LOG_DISMISS".equals(intent.getAction())) {
            markAllRead();
        }
    }

    /**
     * Adds a call-back button and, when SMS is allowed, a send-SMS button; nothing is added for a
     * null builder, an empty or anonymous number, or a count other than exactly 1.
     */
    public void addActionButtons(final NotificationCompat.Builder inBuilder, int inOngoingCalls,
                                 final String inRemoteContactNumber, @Nullable final Account inAccount, int notificationId) {
        if (inBuilder == null)
            return;
        if (TextUtils.isEmpty(inRemoteContactNumber)) {
            return;
        }

        Log.d(TAG, "number: " + inRemoteContactNumber);

        if (Validator.isAnonymousAddress(inRemoteContactNumber) || "anonymous".equalsIgnoreCase(inRemoteContactNumber)) {
            return;
        } else if (inOngoingCalls != 1) {
            return;
        }

        String nickname = (inAccount != null) ? inAccount.getNickname() : "";

        Intent callIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        callIntent.setAction("FAST_SHORTCUT_ACTION_CALL");
        // For example, number 1001 becomes the data URI "cpctel:1001?dial".
        callIntent.setData(Uri.parse("cpctel:" + inRemoteContactNumber + "?dial"));
        callIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
        callIntent.putExtra("EXTRA_CALL_ACCOUNT", nickname);

        // Both buttons share notificationId as the request code but have different actions, so
        // neither PendingIntent replaces the other; FLAG_ONE_SHOT lets each fire once only.
        PendingIntent fastCallPendingIntent = PendingIntent.getActivity(
                mAppContext,
                notificationId,
                callIntent,
                PendingIntent.FLAG_ONE_SHOT);

        inBuilder.addAction(new NotificationCompat.Action(R.drawable.btn_call__comm_log_details,
                mAppContext.getString(R.string.callLog), fastCallPendingIntent));

        // Needs all three: an account, SMS enabled on that account, and the global Sms setting.
        if (inAccount != null && inAccount.getBool(EAccountSetting.IsSMS) && mSettings.getBool(ESetting.Sms)) {
            Intent smsIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
            smsIntent.setAction("ACTION_SEND_SMS");
            smsIntent.putExtra("SEND_SMS_TO", inRemoteContactNumber);
            smsIntent.putExtra("SEND_SMS_FROM", nickname);
            PendingIntent sendSMSPendingIntent = PendingIntent.getActivity(
                    mAppContext,
                    notificationId,
                    smsIntent,
                    PendingIntent.FLAG_ONE_SHOT);

            inBuilder.addAction(new NotificationCompat.Action(R.drawable.btn_sms_comm_log_details,
                    mAppContext.getString(R.string.tSendSms), sendSMSPendingIntent));
        }
    }

    private void updateMissedCallNotification(final boolean missedCallsNotificationsEnabled,
                                              final List<CallLogEntity> inMissedCalls) {

        // A disabled setting or an empty list cancels under the same ordinal-based id that is used
        // for posting.
        if (!missedCallsNotificationsEnabled) {
            mNotificationManager.cancel(NotificationParams.ENotificationType.MissedCall.ordinal());
            return;
        }

        int numberOfMissedCalls = inMissedCalls.size();
        if (numberOfMissedCalls == 0) {
            mNotificationManager.cancel(NotificationParams.ENotificationType.MissedCall.ordinal());
            return;
        }
        // Blocks the calling thread until the most recent missed call is loaded; it supplies the
        // name, account and number only when there is a single missed call.
        CallLogEntity lastMissedCall = mCallLogApi.getLast(CallType.MISSED).blockingGet();

        String title;
        String infoText = null;
        String remoteContactNumber = null;
        Account missedCallAccount = null;

        // For example, 3 missed calls give the plural title formatted with 3, empty text, no
        // account and no remote number, so addActionButtons adds no buttons.
        if (numberOfMissedCalls > 1) {
            title = String.format(mAppContext.getString(R.string.tMultipleMissedCalls), numberOfMissedCalls);
            infoText = "";
        } else {
            title = mAppContext.getString(R.string.tSingleMissedCall);

            if (lastMissedCall != null) {
                infoText = CallLogExtensionsKt.getContactDisplayName(lastMissedCall);
                missedCallAccount = mAccountsC.getAccount(lastMissedCall.getAccountId());
                // define remote number if only one missed call
                remoteContactNumber = CallLogExtensionsKt.getNumberForContacts(lastMissedCall);

                // With BroadWorks fully enabled, the BroadWorks account replaces the call's own
                // account for the subtext and the button extras.
                final BroadworksModule broadWorksModule = BriaGraph.INSTANCE.getBroadWorksModule();
                if (broadWorksModule != null && broadWorksModule.isBroadworksFullEnabled()) {
                    try {
                        missedCallAccount = broadWorksModule.getBroadWorksAccount();
                    } catch (BroadWorksException e) {
                        // Without a BroadWorks account the call's own account is kept.
                    }
                }
            }
        }

        // Derived from the enum ordinal, so every rebuild replaces the one posted notification.
        final int notificationId = NotificationParams.ENotificationType.MissedCall.ordinal();

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, NotificationChannelId.CALL_HISTORY_CHANNEL_ID);
        builder.setShowWhen(false);
        builder.setAutoCancel(true);
        NotificationHelper.setLightsOn(builder, mSettings, mAppContext);

        builder.setContentTitle(title);
        builder.setContentText(infoText);

        Intent clickIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        clickIntent.setAction("NOTIFICATION_VOIP_MISSED_CALL");

        builder.setContentIntent(PendingIntent.getActivity(mAppContext, notificationId, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        builder.setSmallIcon(R.drawable.ic_stat_notify_call_missed);

        if (missedCallAccount != null) {
            builder.setSubText(missedCallAccount.getStr(EAccountSetting.AccountName));
        }

        Intent clearIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        clearIntent.setAction("ACTION_CALL_LOG_DISMISS");
        // The delete intent fires when the user swipes the notification away and carries
        // ACTION_CALL_LOG_DISMISS, the action handleAction checks for.
        builder.setDeleteIntent(PendingIntent.getService(mAppContext, notificationId, clearIntent, 0));

        // Shows the missed-call count as the notification's number, e.g. 3 for three unread missed
        // calls.
        builder.setNumber(numberOfMissedCalls);

        addActionButtons(builder, numberOfMissedCalls, remoteContactNumber, missedCallAccount, notificationId);

        final Notification notification = builder.build();
        //Post new
        NotificationHelper.postNotification(notificationId, notification, mNotificationManager);
        NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.MissedCall, notificationId);
    }

    /**
     * Merges the call-log mark-read with, only when the push-to-talk feature and setting are both
     * on, the push-to-talk mark-seen; errors are only logged.
     */
    private void markAllRead() {
        dispose(mClearMissedCallsDisposable);

        List<Completable> completables = new ArrayList<>();
        completables.add(mCallLogApi.markAllRead().ignoreElement());
        if (mSettings.getBool(ESetting.FeaturePushToTalk) && mSettings.getBool(ESetting.PushToTalkEnabled)) {
            completables.add(mPttCallLog.markAllAsSeen());
        }
        mClearMissedCallsDisposable = Completable.merge(completables)
                .subscribe(
                        () -> {
                        },
                        throwable -> Log.e(TAG, "CallLogApi error", throwable));
    }


    /**
     * Tolerates null, since either subscription may not exist yet.
     */
    private void dispose(@Nullable final Disposable inDisposable) {
        if (inDisposable != null) {
            inDisposable.dispose();
        }
    }
}

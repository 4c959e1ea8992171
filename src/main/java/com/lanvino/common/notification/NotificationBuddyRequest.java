/*
 * Keeps a single buddy-request notification in step with the pending request count and with the
 * buddy-request notification setting. The constructor caches that setting, attaches a count
 * observer and a settings observer, and on Android O and later registers the requests channel.
 * Count changes and setting changes both lead to updateBuddySubscReqNotification, which either
 * builds and posts the notification under one fixed id or cancels that id. destroy detaches both
 * observers and must be called before the instance is dropped, or the observers keep being
 * notified.
 */
package com.lanvino.common.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.ModuleClassFinder;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class NotificationBuddyRequest {
    private static final String TAG = NotificationBuddyRequest.class.getSimpleName();

    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    @NotNull
    private final ISettingsReader<ESetting> mSettings;
    private final ISettingsObserver mSettingsObserver;
    private final BuddyRequests mBuddyRequests;
    /**
     * Cached value of the setting, read once in the constructor and refreshed only by
     * mSettingsObserver; when it is false, updateBuddySubscReqNotification returns at once without
     * posting or cancelling.
     */
    private boolean mNotificationsBuddyRequestEnabled;

    NotificationBuddyRequest(final Context inAppContext, final ISettingsReader<ESetting> inSettingApi,
                             final NotificationManagerCompat inNotificationManager,
                             final NotificationManager inAndroidNotificationManager,
                             final BuddyRequests inBuddyRequests) {
        mAppContext = inAppContext;
        mSettings = inSettingApi;
        mNotificationManager = inNotificationManager;
        mBuddyRequests = inBuddyRequests;
        mNotificationsBuddyRequestEnabled = inSettingApi.getBool(ESetting.NotificationsBuddyRequestEnabled);
        // mBuddyRequestNumberObserver is declared further down, but Java runs field initializers
        // before the constructor body, so it is already non-null here; because the attachment is
        // weak, that field is what keeps the observer alive.
        mBuddyRequests.getBuddyRequestNumberObservable().attachWeakObserver(mBuddyRequestNumberObserver);

        mSettingsObserver = new ISettingsObserver() {
            @Override
            public void onSettingsChanged(final Set<ESetting> inKeys) {
                // NotificationsEnabled is also subscribed below, but only a change to the
                // buddy-request key does any work here.
                if (inKeys.contains(ESetting.NotificationsBuddyRequestEnabled)) {
                    mNotificationsBuddyRequestEnabled = inSettingApi.getBool(ESetting.NotificationsBuddyRequestEnabled);
                    if (!mNotificationsBuddyRequestEnabled) {
                        // Disabling must cancel directly, because updateBuddySubscReqNotification
                        // returns early once the cached flag is false and would leave the
                        // notification on screen.
                        mNotificationManager.cancel(NotificationBuddyRequest.getNotificationId());
                    } else {
                        updateBuddySubscReqNotification(false);
                    }
                }
            }
        };
        Settings.get(mAppContext)
                .attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled,
                        ESetting.NotificationsBuddyRequestEnabled));

        // Channels exist only from API 26; creating a channel whose id already exists does not
        // reset the importance or vibration the user has chosen for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = mAppContext.getString(R.string.tNotificationChannelRequestsTitle);
            NotificationChannel channel = new NotificationChannel(NotificationChannelId.REQUESTS_CHANNEL_ID,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            inAndroidNotificationManager.createNotificationChannel(channel);
        }
    }

    void destroy() {
        Settings.get(mAppContext).detachObserver(mSettingsObserver);
        mBuddyRequests.getBuddyRequestNumberObservable().detachObserver(mBuddyRequestNumberObserver);
    }

    /**
     * Shows or refreshes the notification whenever any new request is pending; it is cancelled
     * only when both counts are zero, so for example (0, 2) leaves the current notification as it
     * is.
     */
    private IBuddyRequestNumberObserver mBuddyRequestNumberObserver = new IBuddyRequestNumberObserver() {
        @Override
        public void onBuddyRequestNumberChanged(final int inNumberOfRequests, final int inPresenceRequests) {
            if (inNumberOfRequests > 0) {
                updateBuddySubscReqNotification(true);
            } else if (inPresenceRequests == 0) {
                updateBuddySubscReqNotification(false);
            }
        }
    };

    /**
     * The same id serves for posting, cancelling and as the PendingIntent request code, so each
     * post replaces the previous notification instead of adding another.
     */
    private static int getNotificationId() {
        return NotificationId.INSTANCE.getBuddyRequest();
    }

    @SuppressLint("StringFormatInvalid")
    private void updateBuddySubscReqNotification(final boolean inShow) {
        if (!mNotificationsBuddyRequestEnabled) {
            return;
        }
        // The count is read again from mBuddyRequests rather than taken from the observer's
        // arguments, so the settings path and the count path see the same value.
        int pendignBuddyRequestCount = mBuddyRequests.getNewRequestsCount();

        if (inShow && pendignBuddyRequestCount > 0) {
            //Building new
            String title = "";
            // For example, 3 pending requests give the plural title formatted with 3; exactly 1
            // uses the singular string with no number.
            if (pendignBuddyRequestCount > 1) {
                title = mAppContext.getString(R.string.tNewBuddyRequestMultiple, pendignBuddyRequestCount);
            } else {
                title = mAppContext.getString(R.string.tNewBuddyRequest);
            }

            // build a new notification
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, NotificationChannelId.REQUESTS_CHANNEL_ID);

            builder.setShowWhen(false);
            builder.setContentTitle(title);
            builder.setAutoCancel(true);

            NotificationHelper.setLightsOn(builder, mSettings, mAppContext);

            Intent clickIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
            clickIntent.setAction("NOTIFICATION_NEW_BUDDY_REQUEST");

            // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code and
            // intent, so the tap always uses the newly built intent.
            builder.setContentIntent(PendingIntent.getActivity(mAppContext, getNotificationId(), clickIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            builder.setSmallIcon(R.drawable.ic_stat_notify_new_buddy);
            builder.setWhen(System.currentTimeMillis()).setAutoCancel(true);

            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // Pattern: start at once, vibrate 1000 ms, pause 1000 ms; on API 26 and later the
            // channel's vibration setting governs instead.
            builder.setVibrate(new long[]{0, 1000, 1000});

            final Notification notification = builder.build();

            //Post new
            NotificationHelper.postNotification(getNotificationId(), notification, mNotificationManager);
            NotificationHelper.addToActiveMap(NotificationParams.ENotificationType.XmppSubscRequest, getNotificationId());

        } else {
            // Reached when the caller asked to hide or when the count has dropped to zero.
            mNotificationManager.cancel(getNotificationId());
        }
    }
}

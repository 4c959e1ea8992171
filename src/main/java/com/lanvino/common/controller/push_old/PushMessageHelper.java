/*
 * Receives Firebase push messages and manages the Firebase push token. `consume` parses a message
 * and checks its sender against the configured project ID, unless the message was buffered. It
 * then dispatches the message as a Bundle, takes the incoming-call wake lock and starts the
 * background service through `startComponents`. `startComponents` releases the lock again for any
 * message type other than 1. For the token, `fetchPushToken` asks Firebase for a fresh one, and
 * `getPushToken` returns the stored one only while its recorded version code matches the installed
 * app. `savePushToken` either writes to settings or, before app init completes, parks the values
 * in static fields until `saveExistingPushToken` copies them into settings.
 */
package com.lanvino.common.controller.push_old;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.Single;

/**
 * Companion methods. Parsing the GCM PUSH messages, saving the registration ID to memory, etc.
 */
public final class PushMessageHelper {

    private static final String         TAG = "PushMessageHelper";
    /**
     * Recomputed from `ControllersService.get()` on every `startComponents` call, so it only
     * reflects state at that moment; it is volatile because `consume` may run on threads other
     * than the main one.
     */
    private static volatile boolean     serviceLaunched;

    /**
     * Token held here while app init is incomplete; the empty string means nothing is pending,
     * which `saveExistingPushToken` checks.
     */
    private static String               savedPushToken = "";
    /**
     * Zero means no version code is pending, because `getVersionCode` only returns 0 on failure.
     */
    private static int                  savedVersionCode;
    /**
     * Upper bound on the token loop in `fetchPushToken`; the attempts run back to back with no
     * delay between them.
     */
    private static final int            MAX_ATTEMPTS = 5;

    public static void consume(final @Nullable String msgFrom,
                                final @Nullable RemoteMessage remoteMessage,
                                final @Nullable Bundle data,
                                final @NonNull Context ctx,
                                final boolean isBuffered) {
        Log.d(TAG, "consume [start]");

        ParsedPushMessage parsedMessage = ParsedPushMessage.parseFromRemoteMessage(remoteMessage);
        if (ClientConfig.get().isDebugMode()) {
            // The null check on the parse result runs only in debug mode.
            Preconditions.checkNotNull(parsedMessage, "Failed to get the parsed push message");
        }
        Log.i(TAG, "Parsed push message: " + parsedMessage);
        final Bundle notification = parsedMessage.toBundle(true);

        // Dispatch the message to the Activities/BriaService
        String pushProjectId = 
                String.valueOf(remoteMessage != null ? remoteMessage.getFrom() : msgFrom);
        String configProjectId = getProjectId();
        // `String.valueOf` turns a null on either side into "null", so the comparison never
        // throws. Buffered messages skip the sender check entirely; otherwise, with a project ID
        // setting of "1234", a message whose `getFrom` is "1234" passes and anything else is
        // dropped.
        boolean projIdOK = 
                isBuffered ||  String.valueOf(configProjectId).equals(pushProjectId);
        if (projIdOK) {
            PushMessageDispatcher.INSTANCE.dispatch(notification);
            Log.i(TAG, "Dispatching message...");
            // The lock is taken before `startComponents`, which drops it again unless the message
            // type is 1.
            IncomingCallWakeLock.INSTANCE.acquireWakeLock(ctx);
            startComponents(ctx, parsedMessage);
        } else {
            Log.e(TAG, "Unknown sender: projectID: " + configProjectId + " , from: " + pushProjectId);
            Log.e(TAG, "Ignoring the Push notification");
        }

        Log.d(TAG, "consume [end]");
    }

    private static String getProjectId() {
        return BriaGraph.INSTANCE.getSettings()
                .getStr(ESetting.PushGcmProjectId);
    }

    /**
     * Nothing runs until the `Single` is subscribed, so the settings checks and token calls happen
     * on whatever scheduler the subscriber uses. The network module is looked up at call time, but
     * the settings are read at subscription time. An empty string signals no token in every
     * failure case: push disabled, push type not "fcm", no connection, or all five attempts empty.
     */
    public static Single<String> fetchPushToken(final @NonNull Context ctx) {
        final NetworkModule networkModule = BriaGraph.INSTANCE.getNetworkModule();
        return Single.fromCallable(() -> {
            Settings settings = BriaGraph.INSTANCE.getSettings();
            if (!settings.getBool(ESetting.FeaturePush)) {
                Log.e(TAG, "Push feature is disabled, exiting");
                return "";
            }
            
            if (!"fcm".equalsIgnoreCase(settings.getStr(ESetting.PushType))) {
                Log.e(TAG, "Push type is not FCM, exiting");
                return "";
            }

            // check network state before attempting to register
            INetworkObserver.ENetworkType networkType = networkModule.getConnectionType();
            // With no connection the loop is skipped and the empty string is returned straight
            // away.
            if (networkType != INetworkObserver.ENetworkType.NONE) {
                // attempt to obtain a fresh token up to
                // MAX_ATTEMPTS till the attempts expire or successful
                // result is returned.
                for (int attempt = 1 ; attempt <= MAX_ATTEMPTS; ++attempt) {
                    Log.d(TAG, "Attempt #" + attempt + " to register to push server");

                    String token = FirebaseInstanceId.getInstance().getToken();
                    Log.i(TAG, "About to register FCM... Token=" + token);
                    // `TextUtils.isEmpty` treats both null and "" as no token, so either one moves
                    // on to the next attempt.
                    if (!TextUtils.isEmpty(token)) {
                        Log.d(TAG, "Push server registration ID just obtained:" +
                            " " + token);
                        return token;
                    }
                }
            }
            return "";
        });
    }

    /**
     * Extracts the saved GCM registration ID from Settings.
     * @return Saved token if received, empty string when none found.
     */
    public static String getPushToken(final @NonNull Context ctx) {
        // `getVersionCode` returns 0 only when the package lookup fails.
        final int appVersion = getVersionCode(ctx);
        if (appVersion == 0) {
            // This should not happen, version code == 0 means that there was
            // some kind of error or some implementation mistake
            throw new RuntimeException("Version code cannot be null here");
        }

        final Settings settings = BriaGraph.INSTANCE.getSettings();
        String registrationId = settings.getStr(ESetting.GcmRegistrationId);
        if (TextUtils.isEmpty(registrationId)) {
            return "";
        }

        int registeredVersion = settings.getInt(ESetting.GcmAppVersion);
        // A token stored under another version code is treated as absent. For example, stored 41
        // with installed 42 returns "", so the caller has to fetch and save a new token.
        if (registeredVersion != appVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        Log.i(TAG, "Found token from settings: " + registrationId);
        return registrationId;
    }

    /**
     * Stores the registration ID and the app versionCode.
     *
     * If possible, the ID is saved to Settings. 
     * Otherwise (if app isn't fully created), the value is saved statically
     * and will be transferred to Settings before the App is needed.
     */
    @SuppressLint("NewApi")
    public static void savePushToken(@NonNull Context ctx, @NonNull String registrationId) {
        Preconditions.checkNotNull(registrationId, "Push token must not be null here");
        final Settings.Transaction settingsTx;
        final int appVersion = getVersionCode(ctx);
        if (appVersion == 0) {
            // This should not happen, version code == 0 means that there was
            // some kind of error or some implementation mistake
            throw new RuntimeException("Version code is 0");
        }

        // Until app init completes, the values go to the static fields instead of settings. A
        // later call before init overwrites them, so only the last token is kept.
        if (!BriaApplication.getInstance().isBriaAppInitComplete()) {
            savedPushToken = registrationId;
            savedVersionCode = appVersion;
        } else {
            Settings settings = BriaGraph.INSTANCE.getSettings();
            // Version and token are written in one transaction so that they are committed
            // together.
            settingsTx = settings.startTransaction();
            settingsTx.set(ESetting.GcmAppVersion, appVersion);
            settingsTx.set(ESetting.GcmRegistrationId, registrationId);
            settingsTx.commitUpdates();
        }
    }

    /**
     * Save the previously stored push token and version to settings,
     * so app won't need to fetch a new token.
     */
    public static void saveExistingPushToken() {
        // Both a version code and a token must be pending. The static fields are not cleared after
        // the commit, so calling this again rewrites the same values.
        if (savedVersionCode == 0 || savedPushToken.isEmpty()) {
            return;
        }
        Settings.Transaction settingsTx;

        Settings settings = BriaGraph.INSTANCE.getSettings();
        settingsTx = settings.startTransaction();
        settingsTx.set(ESetting.GcmAppVersion, savedVersionCode);
        settingsTx.set(ESetting.GcmRegistrationId, savedPushToken);
        settingsTx.commitUpdates();
    }

    private static void startComponents(final @NonNull Context ctx, @NonNull final ParsedPushMessage parsedMessage) {
        Log.d(TAG, "startComponents [start]");

        // Message type 1 keeps the wake lock taken in `consume`; every other type releases it
        // here.
        if ( parsedMessage.getType() != 1 )
        { // only keep the wake lock for "Incoming Call" invites
            IncomingCallWakeLock.INSTANCE.releaseWakeLock();
        }

        // Check the running of Controllers and launch the Service if needed.
        serviceLaunched = (ControllersService.get() != null);
        if (!serviceLaunched) {
            serviceLaunched = true;
            // Starting the service is posted to the main looper, so it runs after this method
            // returns. The flag is set to true before posting, while the start is still pending.
            new Handler(Looper.getMainLooper()).post(() -> {
               Log.i(TAG, "startComponents: Launching service");
                final Intent briaSvcIntent = new Intent(ctx, ModuleClassFinder.instance.getServiceClass());
                briaSvcIntent.putExtra("EXTRA_INTENT_SOURCE", "PushMessageHelper intSrcThis=" + ctx.toString());
                AndroidUtils.startServiceCompat(ctx, briaSvcIntent, "PushMessageHelper");
            });
        }

        Log.d(TAG, "startComponents [end]");
    }

    @SuppressLint("NewApi")
    private static int getVersionCode(final Context context) {
        PackageInfo pi;
        try {
            pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

            // From Android P on, `getLongVersionCode` packs the major version into the upper 32
            // bits, and the int cast keeps only the lower 32 bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pi.getLongVersionCode();
            } else {
                return pi.versionCode;
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            return 0;
        }
    }

    public static void removeSystemPushNotifications(final Context context) {
        Log.d(TAG, "removeSystemPushNotifications");

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // `getActiveNotifications` needs API 23 (M), so older devices return without cancelling
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        if (activeNotifications != null) {
            for (StatusBarNotification statusNotification : activeNotifications) {

                Log.d("FCM StatusBarNotification", "StatusBarNotification tag/id: " +
                        statusNotification.getTag() + " / " + statusNotification.getId());

                String tag = statusNotification.getTag();
                int id = statusNotification.getId();
                // Only notifications whose tag contains "FCM-Notification" are cancelled; untagged
                // ones and any others stay.
                if (tag != null &&
                        tag.contains("FCM-Notification")) {
                    notificationManager.cancel(tag, id);
                }
            }
        }
    }
}

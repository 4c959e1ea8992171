/*
 * Shows the incoming-call notification and silences its ringing when the device is laid face down
 * or the screen goes off. The calls API drives it through its listener callbacks. A new incoming
 * call posts the notification and starts the gravity sensor. A call that turns active or ends has
 * all four notification variants cancelled. On Android O and later the constructor creates the
 * channel group and four channels, so sound and vibration come from the channel; below O they are
 * set on each notification. Answer and decline intents come back through handleAction. destroy
 * undoes the listener, receiver and subscription registered in the constructor.
 */
package com.lanvino.common.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.modules.android.SystemServices;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.helpers.QuickRensponseActive;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.FriendUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import static com.lanvino.common.notification.NotificationHelper.generateIncomingCallNotificationId;

/**
 * Each repost of the incoming call goes through updateIncomingPhoneNotification with two flags:
 * whether to silence it and whether to suppress heads-up. Settings, screen state and any active
 * call can then change the variant it picks.
 */
public class NotificationIncomingCall implements ICallsApiListener
{
	/**
	 * Extra keys for the call id in the decline and answer intents; handleAction reads them back
	 * with a default of 0.
	 */
	private static final String NOTIFICATION_ANSWER_CALL_ID_EXTRA = "NOTIFICATION_ANSWER_CALL_ID_EXTRA";
	private static final String NOTIFICATION_DECLINE_CALL_ID_EXTRA = "NOTIFICATION_DECLINE_CALL_ID_EXTRA";
	private static final String TAG = "NotificationIncomingCall";

	private final Context mAppContext;
	private final IAccounts mAccounts;
	private final NotificationManagerCompat mNotificationManager;
	private final OwnPresenceManager mOwnPresenceManager;
	private final IPhoneCtrlEvents mPhoneC;
	private final Settings mSettings;
	private final SystemServices mSystemServices;
	/**
	 * Subscription to the quick-response observable; it is disposed in destroy.
	 */
	private final Disposable mQuickRensponseActive;

	/**
	 * Orientation last seen by the gravity listener; onCallEnded resets it to None.
	 */
	public enum ESensorDevice
	{
		None,
		FaceDown,
		FaceUp
	}

	/**
	 * Starts as null, and after a call as None. stopRinging only fires on a change from FaceUp to
	 * FaceDown, so a device already face down when the call arrives keeps ringing.
	 */
	private ESensorDevice	mCurrentFacing;
	private final SensorManager mSensorManager;

	private SensorEventListener mSensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The listener is only registered on the default gravity sensor, so events from any
			// other sensor are ignored by this comparison.
			Sensor mySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

			if (event.sensor == mySensor) {
				// Z is the axis through the screen; the threshold is 0.95 g pointing out of the
				// back. Example: -9.80665 × 0.95 ≈ -9.32, so a reading of -9.7 counts as face
				// down, while -8.0 (tilted) falls to the FaceUp branch.
				if (event.values[2] < -SensorManager.GRAVITY_EARTH * .95f) {
					// Silences only when the previous reading was face up. Repeated face-down
					// readings do not repost the notification.
					if (mCurrentFacing == ESensorDevice.FaceUp)
						stopRinging();

					if (mCurrentFacing != ESensorDevice.FaceDown) {
						Log.i(TAG, "DOWN");
						mCurrentFacing = ESensorDevice.FaceDown;
					}

				} else {
					// Any reading that is not nearly flat face down counts as FaceUp. Picking the
					// device up therefore re-arms the silencing.
					if (mCurrentFacing != ESensorDevice.FaceUp) {
						Log.i(TAG, "UP");
						mCurrentFacing = ESensorDevice.FaceUp;
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Receives SCREEN_OFF, SCREEN_ON and USER_PRESENT. Once a screen-off sets mShouldSilence
	 * during a ringing call, later screen-on and unlock broadcasts also repost the call as silent.
	 * The flag is cleared only by a broadcast that arrives with no incoming call.
	 */
	private BroadcastReceiver	mScreenOff = new BroadcastReceiver() {
		public boolean	mShouldSilence;

		@Override
		public void onReceive(Context context, Intent intent) {
			// With no ringing call there is nothing to silence, and the flag is reset so the next
			// call starts unsilenced.
			CallInfo incomingCall = mPhoneC.getCallsApi().getIncomingCall();
			if (incomingCall == null)
			{
				mShouldSilence = false;
				return;
			}
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			{
				mShouldSilence = true;
			}
			if (mShouldSilence) {
				Log.d(TAG, "onReceive: ACTION_SCREEN_OFF");
				// On API 24 and lower the ringing and non-heads-up variants are cancelled first;
				// the call is then posted again under the same id as silent.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
				{
					NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(incomingCall.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
					NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(incomingCall.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
				}
				// Passes true to silence sound and vibration and false to keep heads-up. The
				// incoming call is fetched again rather than reusing incomingCall.
				updateIncomingPhoneNotification(mPhoneC.getCallsApi().getIncomingCall(), mShouldSilence, false);
			}
		}
	};

	/**
	 * Registers with the calls API and for screen broadcasts, creates the notification channels on
	 * O and later, and subscribes to quick-response events. destroy undoes each registration
	 * except the channels.
	 */
	@SuppressWarnings("deprecation")
	NotificationIncomingCall(Context appContext, IAccounts accounts, NotificationManagerCompat notificationManager, NotificationManager manager, OwnPresenceManager ownPresenceManager, PhoneController phoneController, SystemServices systemServices)
	{
		mAppContext = appContext;
		mAccounts = accounts;
		mNotificationManager = notificationManager;
		mOwnPresenceManager = ownPresenceManager;
		mPhoneC = phoneController;
		mSystemServices = systemServices;

		mSettings = Settings.get(mAppContext);
		mPhoneC.getCallsApi().addListener(this);

		// The sensor manager may be null; every register and unregister call checks for that.
		mSensorManager = (SensorManager) mAppContext.getSystemService(Context.SENSOR_SERVICE);
		listenForScreenTurningOff();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			{
				final String eventGroupName = appContext.getString(R.string.tNotificationChannelGroupIncomingCall);
				// All four channels are put in this group. The channel under the old id is deleted
				// so it no longer shows in the system settings.
				manager.createNotificationChannelGroup(new NotificationChannelGroup(NotificationChannelId.INCOMING_CALLS_GROUP_ID, eventGroupName));
				manager.deleteNotificationChannel(NotificationChannelId.INCOMING_CALL_CHANNEL_ID_OLD);

				String eventChannelName = appContext.getString(R.string.tNotificationChannelIncomingCallsTitle);
				// High importance lets this channel appear as heads-up.
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel callsIncomingChannel = new NotificationChannel(NotificationChannelId.INCOMING_CALL_CHANNEL_ID, eventChannelName, importance);
				callsIncomingChannel.enableVibration(true);
				// The pattern starts with a 0 ms delay, then 16 entries of 1000 ms that alternate
				// on and off: 8 seconds of vibration and 8 of pause, 16 seconds in all.
				long[] vibrationPattern = new long[] { 0, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000 };
				callsIncomingChannel.setVibrationPattern(vibrationPattern);
				callsIncomingChannel.enableLights(true);
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
						.build();
				Uri soundUri;
				// Chromebooks use the ringtone bundled as a raw resource; other devices use the
				// ringtone setting. The system keeps a channel's sound once the channel exists, so
				// a later change to the setting does not reach an existing channel.
				if (Utils.System.isChromebook(mAppContext))
				{
					soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
							+ mAppContext.getPackageName() + "/raw/" + "chromebook_ringtone");
					callsIncomingChannel.setSound(soundUri, audioAttributes);
				} else {
					soundUri = Uri.parse(mSettings.getStr(ESetting.Ringtone));
					callsIncomingChannel.setSound(soundUri, audioAttributes);
				}
				callsIncomingChannel.setGroup(NotificationChannelId.INCOMING_CALLS_GROUP_ID);

				manager.createNotificationChannel(callsIncomingChannel);

				String eventChannelSilentName = appContext.getString(R.string.tNotificationChannelSilentIncomingCallsTitle);
				// The silent channel keeps high importance so it can still appear as heads-up,
				// only without sound, light or vibration.
				NotificationChannel callsIncomingSilentChannel = new NotificationChannel(NotificationChannelId.INCOMING_CALL_SILENT_CHANNEL_ID, eventChannelSilentName, NotificationManager.IMPORTANCE_HIGH);
				callsIncomingSilentChannel.enableVibration(false);
				callsIncomingSilentChannel.enableLights(false);
				// A null sound makes the channel silent.
				callsIncomingSilentChannel.setSound(null, callsIncomingSilentChannel.getAudioAttributes());
				callsIncomingSilentChannel.setGroup(NotificationChannelId.INCOMING_CALLS_GROUP_ID);
				manager.createNotificationChannel(callsIncomingSilentChannel);

				manager.deleteNotificationChannel(NotificationChannelId.INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID_OLD);
				String eventChannelWithoutHeadsUpName = appContext.getString(R.string.tNotificationChannelIncomingCallsWithoutHeadsUpTitle);
				// Default importance gives no heads-up, but sound and vibration still play.
				NotificationChannel callsIncomingWithoutHeadsUpChannel = new NotificationChannel(NotificationChannelId.INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID, eventChannelWithoutHeadsUpName, NotificationManager.IMPORTANCE_DEFAULT);
				callsIncomingWithoutHeadsUpChannel.enableVibration(true);
				callsIncomingWithoutHeadsUpChannel.enableLights(true);
				callsIncomingWithoutHeadsUpChannel.setShowBadge(false);
				long[] vibrationWithoutHeadsUpPattern = new long[] { 0, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000, 1_000 };
				callsIncomingWithoutHeadsUpChannel.setVibrationPattern(vibrationWithoutHeadsUpPattern);
				audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
				// Reuses the ringtone chosen above for the ringing channel.
				callsIncomingWithoutHeadsUpChannel.setSound(soundUri, audioAttributes);

				callsIncomingWithoutHeadsUpChannel.setGroup(NotificationChannelId.INCOMING_CALLS_GROUP_ID);

				manager.createNotificationChannel(callsIncomingWithoutHeadsUpChannel);

				String eventChannelWithoutHeadsUpSilentName = appContext.getString(R.string.tNotificationChannelSilenceIncomingCallsWithoutHeadsUpTitle);
				NotificationChannel callsIncomingChannelWithoutHeadsUpSilent = new NotificationChannel(NotificationChannelId.INCOMING_CALL_SILENT_WITHOUT_HEADSUP_CHANNEL_ID, eventChannelWithoutHeadsUpSilentName, NotificationManager.IMPORTANCE_DEFAULT);
				callsIncomingChannelWithoutHeadsUpSilent.enableVibration(false);
				callsIncomingChannelWithoutHeadsUpSilent.enableLights(false);
				callsIncomingChannelWithoutHeadsUpSilent.setShowBadge(false);
				// The non-heads-up silent variant likewise has no sound.
				callsIncomingChannelWithoutHeadsUpSilent.setSound(null, audioAttributes);
				callsIncomingChannelWithoutHeadsUpSilent.setGroup(NotificationChannelId.INCOMING_CALLS_GROUP_ID);
				manager.createNotificationChannel(callsIncomingChannelWithoutHeadsUpSilent);
			}
		}
		// Each quick-response event reposts the current incoming call as silent without heads-up.
		// A null incoming call makes that a no-op. Errors go to CrashInDebug.
		mQuickRensponseActive = QuickRensponseActive.INSTANCE.getObservable()
				.subscribe(aVoid -> updateIncomingPhoneNotification(mPhoneC.getCallsApi().getIncomingCall(), false, true),
						e -> CrashInDebug.with(TAG, e)
				);
	}

	/**
	 * Reverses the constructor's registrations. unregisterReceiver throws if the receiver is not
	 * registered, so this must run only once per instance.
	 */
	void destroy()
	{
		mPhoneC.getCallsApi().removeListener(this);
		mAppContext.unregisterReceiver(mScreenOff);
		if (mQuickRensponseActive != null)
		{
			mQuickRensponseActive.dispose();
		}
	}

	/**
	 * Handles the decline and answer actions that the notification buttons send. A null intent, a
	 * null action or any other action does nothing.
	 */
	void handleAction(Intent intent)
	{
		if (intent == null || intent.getAction() == null)
		{
			return;
		}
		switch (intent.getAction())
		{
			case "NOTIFICATION_DECLINE_CALL":
			{
        // A missing extra gives call id 0.
        int callId = intent.getIntExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, 0);
				// All four variants are cancelled because which variant is showing is not tracked
				// here.
				NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(callId), ENotificationType.IncomingCall, mNotificationManager);
				NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(callId), ENotificationType.IncomingCallSilent, mNotificationManager);
				NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(callId), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
				NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(callId), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
				// Stops the gravity sensor so turning the device over no longer reposts a
				// notification.
				if (mSensorManager != null) mSensorManager.unregisterListener(mSensorListener);
				mPhoneC.incomingVoipCallDeclined(callId);
				// ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade after the button is
				// pressed.
				Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				mAppContext.sendBroadcast(closeDialogs);
        break;
      }
			case "NOTIFICATION_ANSWER_CALL":
			{
        int callId = intent.getIntExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, 0);
				NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(callId), ENotificationType.IncomingCall, mNotificationManager);
				NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(callId), ENotificationType.IncomingCallSilent, mNotificationManager);
				NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(callId), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
				NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(callId), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
				if (mSensorManager != null) mSensorManager.unregisterListener(mSensorListener);
				// Answers first, then opens the call screen. FLAG_ACTIVITY_NEW_TASK is required
				// because the activity is started from the application context rather than an
				// activity.
				mPhoneC.getCallsApi().answer();
				Intent activityIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activityIntent.setAction(Intent.ACTION_VIEW);
				activityIntent.putExtra("AVOID_WIZARD", true);
				Log.d(TAG, "Starting activity: " + activityIntent);
				mAppContext.startActivity(activityIntent);
				Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				mAppContext.sendBroadcast(closeDialogs);
        break;
      }
			default:
				break;
		}
	}

	private String prepareRingtoneUri()
	{
		CallInfo incomingCall = mPhoneC.getCallsApi().getIncomingCall();
		// blockingGet holds the calling thread until the contact lookup finishes. It returns ""
		// when no contact matches, which leads to the fallback below.
		String uri = incomingCall != null
				? BriaGraph.INSTANCE.getContactsApi()
					.getContact()
					.byNumber(incomingCall.getSearchData())
					.asMaybe()
					.map(Contact::getRingToneUri)
					.blockingGet("")
				: "";
		if (TextUtils.isEmpty(uri))
		{
			Log.d(TAG, "playRingtone: using default ringtone, no ringtone found for user = " + (incomingCall != null ? incomingCall.getRemoteUser() : "incomingCall is null"));
			uri = mSettings.getStr(ESetting.Ringtone);
		}
		if (uri.contains("/external/"))
		{
			if (!PermissionHandler.checkPermission(
					mAppContext,
					Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				uri = mAppContext.getString(R.string.tSilentRingtone);
			}
		}
		return uri;
	}

	/**
	 * Posts a normal ringing notification; the heads-up choice follows the settings.
	 */
	@SuppressWarnings("deprecation")
	private void updateIncomingPhoneNotification(CallInfo incomingCall)
	{
		updateIncomingPhoneNotification(incomingCall, false, false);
	}

	/**
	 * Chooses a notification type, maps it to a channel, builds the notification and posts it
	 * under the call's id. A null call does nothing.
	 */
	@SuppressWarnings("deprecation")
	private void updateIncomingPhoneNotification(@Nullable CallInfo incomingCall, boolean turnOffSoundAndVib, boolean silentWithoutHeadsUp)
	{
		Log.d(TAG, "Phone status changed, turnOffSoundAndVib: " + turnOffSoundAndVib  + ", silentWithOutHeadsUp: " + silentWithoutHeadsUp);
		if (incomingCall == null)
		{
			return;
		}

		String remoteDisplayName = incomingCall.getRemoteDisplayName();

		String totalState = mAppContext.getString(R.string.tIncomingCall);
		// alertSound only affects builds below O; on O and later sound comes from the chosen
		// channel.
		boolean alertSound = !turnOffSoundAndVib;
		ENotificationType notificationType;
		// The silent-without-heads-up request takes precedence over turnOffSoundAndVib.
		if (silentWithoutHeadsUp)
		{
			notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp;
		}
		else if (turnOffSoundAndVib)
		{
			notificationType = ENotificationType.IncomingCallSilent;
		}
		else {
			notificationType = ENotificationType.IncomingCall;
		}

		int notificationID = generateIncomingCallNotificationId(incomingCall.getCallId());
		Log.d(TAG, "updateIncomingPhoneNotification: call status: " + incomingCall.getState() + " notificationID = " + notificationID);

		// With the heads-up setting off, a ringing or silent choice drops to its non-heads-up
		// variant and keeps its sound choice. An explicit silentWithoutHeadsUp is left unchanged.
		if (!mSettings.getBool(ESetting.NotificationsUseHeadsUp) && !silentWithoutHeadsUp)
		{
			notificationType = turnOffSoundAndVib ? ENotificationType.IncomingCallSilentWithoutHeadsUp : ENotificationType.IncomingCallWithoutHeadsUp;
		}
		// When heads-up is forced, the non-heads-up variants are promoted back to their heads-up
		// variants. This overrides both the setting and the quick-response request.
		if (mustUseHeadsUp())
		{
			if (notificationType == ENotificationType.IncomingCallSilentWithoutHeadsUp)
			{
				notificationType = ENotificationType.IncomingCallSilent;
			}
			if (notificationType == ENotificationType.IncomingCallWithoutHeadsUp)
			{
				notificationType = ENotificationType.IncomingCall;
			}
		}

		// A call already in progress turns any ringing variant silent and keeps its heads-up
		// choice. Example: heads-up off gives IncomingCallWithoutHeadsUp; mustUseHeadsUp promotes
		// it to IncomingCall; an active call then makes it IncomingCallSilent, which goes to the
		// silent channel.
		if (mPhoneC.getCallsApi().getActiveCall() != null)
		{
			Log.d(TAG, "updateIncomingPhoneNotification: if there is an active call, do not sound and vibrate");
			if (notificationType == ENotificationType.IncomingCall)
			{
				notificationType = ENotificationType.IncomingCallSilent;
			}
			if (notificationType == ENotificationType.IncomingCallWithoutHeadsUp)
			{
				notificationType = ENotificationType.IncomingCallSilentWithoutHeadsUp;
			}
			Log.d(TAG, "updateIncomingPhoneNotification: notificationType = " + notificationType);
		}
		// IncomingCall keeps this default channel; an unexpected type also keeps it after the
		// CrashInDebug report.
		String notificationChannelId = NotificationChannelId.INCOMING_CALL_CHANNEL_ID;
		switch (notificationType)
		{
			case IncomingCallWithoutHeadsUp:
				notificationChannelId = NotificationChannelId.INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID;
				break;
			case IncomingCall:
				break;
			case IncomingCallSilentWithoutHeadsUp:
				notificationChannelId = NotificationChannelId.INCOMING_CALL_SILENT_WITHOUT_HEADSUP_CHANNEL_ID;
				break;
			case IncomingCallSilent:
				notificationChannelId = NotificationChannelId.INCOMING_CALL_SILENT_CHANNEL_ID;
				break;
			default:
				CrashInDebug.with(TAG, "Unexpected type: " + notificationType);
		}
		NotificationCompat.Builder	builder = new NotificationCompat.Builder(mAppContext, notificationChannelId);
		builder.setShowWhen(false);
		// With the Wear OS setting on, the notification is not ongoing, so it can be dismissed.
		if(!BriaGraph.INSTANCE.getSettings().getBool(ESetting.NotificationsWearOS))
		{
			builder.setOngoing(true);
		}
		builder.setContentTitle(totalState);
		builder.setContentText(remoteDisplayName);
		builder.setSmallIcon(R.drawable.ic_stat_notify_incall);

		// Sound and vibration are only set on the builder below O, and are skipped when the own
		// presence is Do Not Disturb.
		if (alertSound && mOwnPresenceManager.getPresence().getStatus() != EPresenceStatus.DoNotDisturb)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				boolean alertRing = mSettings.getBool(ESetting.PlayRingtone);
				boolean alertVibrate = mSettings.getBool(ESetting.Vibrate);

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
				{
					// On M and below vibration also needs the system vibrate-when-ringing setting
					// to be 1; a missing value reads as 0 and turns vibration off.
					alertVibrate &= android.provider.Settings.System.getInt(mAppContext.getContentResolver(), android.provider.Settings.System.VIBRATE_WHEN_RINGING, 0) == 1;
				}

				// With more than one call, the new call neither rings nor vibrates.
				if (mPhoneC.getCallCount() > 1)
				{
					alertRing = false;
					alertVibrate = false;
				}

				// Only the two ringing types get a sound; an empty URI leaves the notification
				// without one.
				if (alertRing && (notificationType == ENotificationType.IncomingCall || notificationType == ENotificationType.IncomingCallWithoutHeadsUp))
				{

					String uri;
					if (Utils.System.isChromebook(mAppContext))
					{
						uri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
								+ mAppContext.getPackageName() + "/raw/" + "chromebook_ringtone";
					}
					else
					{
						uri = prepareRingtoneUri();
					}
					if (!TextUtils.isEmpty(uri))
					{
						builder.setSound(Uri.parse(uri), android.media.AudioManager.STREAM_NOTIFICATION);
						Log.i(TAG, "playRingtone: ringtone uri = " + uri);
					}
				}
				if (alertVibrate && (notificationType == ENotificationType.IncomingCall || notificationType == ENotificationType.IncomingCallWithoutHeadsUp))
				{
					// The pattern is no delay, 1 s on, 1 s off; FLAG_INSISTENT below makes it
					// repeat.
					builder.setVibrate(new long[] { 0, 1_000, 1_000 });
				}
				Log.d(TAG, "alertSound: " + alertRing + ", alertVibrate: " + alertVibrate);
			}
		}

		Intent notificationIntent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
		builder.setColor(Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandTint)));
		builder.setColorized(true);
		notificationIntent.setAction("com.lanvino.voip.action.ACTIVE_CALL");
		// The notification id is the request code, so each call gets its own PendingIntent.
		// FLAG_CANCEL_CURRENT replaces any earlier one with the same id.
		PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext, notificationID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.setContentIntent(pendingIntent);
		builder.setCategory(NotificationCompat.CATEGORY_CALL);
		// The full-screen intent and the answer and decline buttons are only added to the two
		// heads-up types, and only when heads-up is enabled or forced.
		if ((mSettings.getBool(ESetting.NotificationsUseHeadsUp) || mustUseHeadsUp()) && (notificationType == ENotificationType.IncomingCall || notificationType == ENotificationType.IncomingCallSilent))
		{
			final PendingIntent pendingDummyIntent = PendingIntent.getActivity(mAppContext, notificationID, new Intent(), 0);
			builder.setFullScreenIntent(pendingDummyIntent, true);
			boolean shouldAddActions = true;
			// Genband accounts with CCCD enabled get no answer/decline actions
			if (mSettings.getBool(ESetting.FeatureGenband))
			{
				// Without a primary account, the account of the ringing call is checked instead.
				Account primaryAccount = mAccounts.getPrimaryAccount();
				if (primaryAccount == null && mPhoneC.getCallsApi().getIncomingCall() != null)
				{
					primaryAccount = mAccounts.getAccount(mPhoneC.getCallsApi().getIncomingCall().getAccountId());
				}
				if (primaryAccount != null && FriendUtils.isCCCDEnabledForAccount(primaryAccount, mAppContext))
				{
					shouldAddActions = false;
				}
			}
			if (shouldAddActions)
			{
				// The action and the call id extra here are what handleAction matches and reads
				// back.
				Intent declineIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
				declineIntent.setAction("NOTIFICATION_DECLINE_CALL");
				declineIntent.putExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, incomingCall.getCallId());
				// Decline and answer share a request code but differ in action, so they stay
				// separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the call id extra.
				PendingIntent declineCall = PendingIntent.getService(mAppContext, notificationID, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.addAction(R.drawable.ic_notification_dissmis, mAppContext.getString(R.string.tDecline), declineCall);
				Intent answerIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
				answerIntent.setAction("NOTIFICATION_ANSWER_CALL");
				answerIntent.putExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, incomingCall.getCallId());
				PendingIntent answerCall = PendingIntent.getService(mAppContext, notificationID, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.addAction(R.drawable.ic_notification_answer, mAppContext.getString(R.string.tAnswer), answerCall);
			}
		}
		// Turns the screen on for the ringing call. The 20 × 1000 = 20,000 ms timeout releases the
		// lock on its own.
		PowerManager.WakeLock wl = mSystemServices.getPowerManager().newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|
				PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"bria:NotificationIncomingCall");
		wl.acquire(20 * 1000);

		Notification notification = builder.build();
		// FLAG_INSISTENT repeats the sound and vibration until the notification is cancelled or
		// the shade is opened.
		notification.flags |= Notification.FLAG_INSISTENT;
		// Send the notification.
		NotificationHelper.postNotification(notificationID, notification, mNotificationManager);
		// Records the type under the id; cancelNotifications works per id and type.
		NotificationHelper.addToActiveMap(notificationType, notificationID);
	}

	/**
	 * True only on Android Q and later when the screen is interactive, the app is in the
	 * background and the overlay permission is missing. Example: on Q, screen on, app backgrounded
	 * and no overlay permission gives true; if any one of these fails the result is false.
	 */
	private boolean mustUseHeadsUp()
	{
		final PowerManager powerManager = (PowerManager) mAppContext.getSystemService(Context.POWER_SERVICE);
		// A null PowerManager, or a build below M, counts as not interactive.
		final boolean isScreenInteractive = powerManager != null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& powerManager.isInteractive();

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
			&& isScreenInteractive
			&& BackgroundOrForegroundObservable.INSTANCE.getCurrentState() == BackgroundOrForegroundState.BACKGROUND
			&& !BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays();
	}

	/**
	 * Registers mScreenOff for screen off, screen on and unlock; destroy unregisters it.
	 */
	private void listenForScreenTurningOff() {
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		mAppContext.registerReceiver(mScreenOff, screenFilter);
	}

	/**
	 * When a call becomes active its ringing notification is removed in every variant.
	 */
	@Override
	public void onCallUpdated(@NonNull CallInfo call)
	{
		if (call.getState() == CallInfo.ECallState.ACTIVE)
		{
			Log.d(TAG, "onCallUpdated: call state: " + call.getState() + " notificationID: " + generateIncomingCallNotificationId(call.getCallId()));
			NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
			NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilent, mNotificationManager);
			NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
			NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
		}
	}

	@Override
	public void onActiveCallChanged(@NonNull CallInfo call)
	{
	}

	/**
	 * Only incoming calls that are not auto-answered get a notification and the gravity sensor;
	 * the autoAnswer parameter is not consulted.
	 */
	@Override
	public void onNewCall(@NonNull final CallInfo call, boolean autoAnswer)
	{
		if (call.isIncoming() && !call.isAutoAnswer())
		{
			Log.d(TAG, "onNewCall: call id:" + call.getCallId());
			updateIncomingPhoneNotification(call);
			if (mSettings.getBool(ESetting.CallerIdContactsMatching)) {
				// When caller-id matching is on, the contact lookup is delayed by one second and
				// delivered on the main thread. A found contact replaces the shown name. A lookup
				// that finds nothing completes without a callback.
				BriaGraph.INSTANCE.getContactsApi()
						.getContact()
						.byNumber(call.getSearchData())
						.withAllData()
						.asMaybe()
						.delay(1, TimeUnit.SECONDS, Schedulers.computation())
						.subscribeOn(AndroidSchedulers.mainThread())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(
								contact -> {
									// Only a call that still rings gets its notification again.
									if (call.getState() == CallInfo.ECallState.INCOMING && mPhoneC.getCallsApi().getCalls().contains(call)) {
										// Writes the contact's name into the CallInfo itself,
										// which updateIncomingPhoneNotification reads for the
										// content text.
										call.setRemoteDisplayName(contact.getDisplayName());
										Log.d(TAG, "onNewCall: contacts found, newCall id: " + call.getCallId());
										updateIncomingPhoneNotification(call);
									}
								},
								throwable -> Log.e(TAG, "Contacts error: " + throwable.getMessage())
						);
			}
			// Starts the gravity sensor at the normal rate; handleAction and onCallEnded stop it.
			if (mSensorManager != null) mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Removes all four variants and stops the sensor, whichever call ended.
	 */
	@Override
	public void onCallEnded(@NonNull CallInfo call, boolean lastCall)
	{
		Log.d(TAG, "onCallEnded: call state: " + call.getState() + " notificationID: " + generateIncomingCallNotificationId(call.getCallId()));
		NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
		NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
		NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
		NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilent, mNotificationManager);

		if (mSensorManager != null)
		{
			mSensorManager.unregisterListener(mSensorListener);
			// Resetting to None means the next call begins with no orientation, so its first
			// face-down reading does not silence it.
			mCurrentFacing = ESensorDevice.None;
		}
	}

	@Override
	public void onOutputChanged(@NonNull EPhoneAudioOutput newDevice)
	{
	}
	@Override
	public void onCallRecordingStatusChanged()
	{
	}

	@Override
	public void onCallRecordingStartRequested()
	{
	}

	/**
	 * Reposts the ringing call as silent, keeping heads-up. On API 24 and lower three variants are
	 * cancelled first; the IncomingCallSilent variant is not cancelled. Does nothing when no call
	 * is ringing.
	 */
	public void stopRinging() {
		CallInfo incomingCall = mPhoneC.getCallsApi().getIncomingCall();
		if (incomingCall == null)
		{
			return;
		}
		Log.d(TAG, "onSensorChanged: turn off the sound and vibration");
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
		{
			NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(incomingCall.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
			NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(incomingCall.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
			NotificationHelper.cancelNotifications(generateIncomingCallNotificationId(incomingCall.getCallId()), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
		}
		updateIncomingPhoneNotification(mPhoneC.getCallsApi().getIncomingCall(), true, false);
	}
}

/*
 * Coordinates the app's per-feature notification helpers and the settings that switch them off.
 * Only the status helper is built in the constructor; the other ten, plus Settings and the
 * observer registration, appear only when controllersObservable emits on the main thread, and that
 * callback then posts the initial notifications. Most public methods read mSettings or those
 * helpers, so they depend on that emission having happened; createTemporaryStatus and
 * updateServiceNotification use only the status helper and work before it. Locale changes re-run
 * setup once Settings exists, and destroy disposes both subscriptions, cancels everything,
 * detaches from Settings and destroys all eleven helpers.
 */
package com.lanvino.common.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.mwi.IMwi;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;
import com.lanvino.common.controller.im.IChatApi;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.EnumSet;
import java.util.Set;

public class NotificationsHandler implements ISettingsObserver {

	private static final String TAG = "NotificationsHandler";

	/**
	 * Application context, shared by every helper created here, instead of the context passed to
	 * the constructor.
	 */
	private Context mAppContext;
	/**
	 * Null until the controllers callback runs, so anything that reads it depends on that
	 * emission.
	 */
	private Settings mSettings;
	private final NotificationManagerCompat mNotificationManager;

	/**
	 * Built eagerly in the constructor, unlike the fields below it, which stay null until
	 * controllersObservable emits.
	 */
	private NotificationStatus mNotificationStatus;
	private NotificationCallLog mNotificationCallLog;
	private NotificationVM mNotificationVM;
	private NotificationBuddyRequest mNotificationBuddyRequest;
	private NotificationRemoteDebug mNotificationRemoteDebug;
	private NotificationCallReminder mNotificationCallReminder;
	private NotificationInCall mNotificationInCall;
	private NotificationIncomingCall mNotificationIncomingCall;
	private NotificationMessages mNotificationMessages;
	private NotificationChatRoom mNotificationChatRoom;
	private NotificationFileTransfer mNotificationFileTransfer;

	/**
	 * Only changes to these two settings reach onSettingsChanged, because this set is passed when
	 * registering with Settings.
	 */
	private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.NotificationsEnabled, ESetting.ProvisioningState);

	private Disposable mControllersDisposable;
	private Disposable mLocaleChangeDisposable;

	public NotificationsHandler(@NonNull Context context,
								IAccounts acctCtrl,
								@NonNull Observable<Object> controllersObservable,
								NotificationManagerCompat notificationManager,
								NotificationManager systemNotificationManager,
								BuddyRequests buddyReqCtrl,
								OwnPresenceManager ownPresenceObservable,
								IChatApi chatApi,
								IImData imData,
								IProvisioning provisioningCtrl,
								Observable<Object> localeChangeObservable,
								IMwi mwi) {
		mAppContext = context.getApplicationContext();
		mNotificationManager = notificationManager;

		// Created before subscribing, so createTemporaryStatus and updateServiceNotification can
		// use it before the controllers exist.
		mNotificationStatus = new NotificationStatus(mAppContext, mNotificationManager, systemNotificationManager, acctCtrl);
		// The callback runs once per emission on the main thread and assigns every remaining
		// helper field there.
		mControllersDisposable = controllersObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(
				o -> {
					mSettings = Settings.get(context);
					// Registers only for mObservedSettings; destroy undoes this with
					// detachObserver.
					mSettings.attachWeakObserver(this, mObservedSettings);

					mNotificationCallLog = new NotificationCallLog(mAppContext, acctCtrl, mNotificationManager, systemNotificationManager, BriaGraph.INSTANCE.getCallLogApi(),
							BriaGraph.INSTANCE.getPttCallLog(), BriaGraph.INSTANCE.getRxSettings());
					mNotificationVM = new NotificationVM(mAppContext, mSettings, mNotificationManager, systemNotificationManager, mwi);
					mNotificationBuddyRequest = new NotificationBuddyRequest(mAppContext, mSettings, mNotificationManager, systemNotificationManager, buddyReqCtrl);
					mNotificationRemoteDebug = new NotificationRemoteDebug(mAppContext, mNotificationManager, systemNotificationManager, BriaGraph.INSTANCE.getRemoteDebugController(), mSettings);
					mNotificationCallReminder = new NotificationCallReminder(mAppContext, mSettings, mNotificationManager, systemNotificationManager, BriaGraph.INSTANCE.getCallReminders());
					mNotificationInCall = new NotificationInCall(mAppContext, mSettings, BriaGraph.INSTANCE.getPhoneCtrl(), mNotificationManager, systemNotificationManager);
					mNotificationIncomingCall = new NotificationIncomingCall(mAppContext, acctCtrl, mNotificationManager, systemNotificationManager, ownPresenceObservable, BriaGraph.INSTANCE.getPhoneCtrl(), BriaGraph.INSTANCE.getSystemServices());
					mNotificationMessages = new NotificationMessages(mAppContext, mNotificationManager, systemNotificationManager, ownPresenceObservable, chatApi, imData);
					mNotificationChatRoom = new NotificationChatRoom(mAppContext, mNotificationManager, systemNotificationManager, ownPresenceObservable, chatApi, imData);
					mNotificationFileTransfer  = new NotificationFileTransfer(mAppContext, mNotificationManager, systemNotificationManager, ownPresenceObservable, chatApi, imData);

					// Runs after all helpers are assigned, because setupNotifications reads
					// mSettings and four of them.
					setupNotifications();
				},
				error -> {
					// On error the log is the only action, and mSettings and the ten lazily built
					// helpers stay null.
					Log.fail(TAG, "NotificationsHandler: Failed to load controllers", error);
				}
		);

		// Refreshes notifications on a locale change. setupNotifications() still returns early
		// when notifications are disabled; before the controllers arrive there is nothing to
		// refresh, as their callback sets the notifications up itself.
		mLocaleChangeDisposable = localeChangeObservable.subscribe(
				o -> { if (mSettings != null) setupNotifications(); },
				e -> CrashInDebug.with(TAG, e)
		);
	}

	/**
	 * Disposing comes first, so no late controllers emission can rebuild helpers during teardown.
	 * Cancelling, detaching and the destroy calls then dereference mSettings and every helper, so
	 * they expect the controllers callback to have run.
	 */
	public void destroy() {
		Log.d(TAG, "die: Destroying NotificationHandler");

		// Clearing the field makes a later check here see null and skip the block.
		if (mControllersDisposable != null && !mControllersDisposable.isDisposed()) {
			mControllersDisposable.dispose();
			mControllersDisposable = null;
		}

		if (mLocaleChangeDisposable != null) {
			mLocaleChangeDisposable.dispose();
			mLocaleChangeDisposable = null;
		}

		NotificationHelper.cancelNotifications(mNotificationManager);
		mSettings.detachObserver(this);
		mNotificationCallLog.destroy();
		mNotificationVM.destroy();
		mNotificationBuddyRequest.destroy();
		mNotificationCallReminder.destroy();
		mNotificationRemoteDebug.destroy();
		mNotificationInCall.destroy();
		mNotificationIncomingCall.destroy();
		mNotificationStatus.destroy();
		mNotificationMessages.destroy();
		mNotificationChatRoom.destroy();
		mNotificationFileTransfer.destroy();

		Log.d(TAG, "die: Destroyed NotificationHandler");
	}

	@Override
	public void onSettingsChanged(@NonNull Set<ESetting> changedSettings) {
		// This is an if/else-if chain, so when one batch contains both settings, only the
		// NotificationsEnabled branch runs. For example, {NotificationsEnabled, ProvisioningState}
		// with notifications still on does nothing, even when logged out.
		if (changedSettings.contains(ESetting.NotificationsEnabled)) {
			// Turning notifications back on posts nothing here; they come back only on the next
			// setupNotifications call.
			if (!mSettings.getBool(ESetting.NotificationsEnabled)) {
				NotificationHelper.cancelNotifications(mNotificationManager);
			}
		}
		else if (changedSettings.contains(ESetting.ProvisioningState)) {
			// The logged-out decision comes from the provisioning controller's login state, not
			// from the changed setting's value.
			if(BriaGraph.INSTANCE.getProvisioning().getLoginState() == EProvisioningState.LoggedOut) {
				Log.d(TAG, "onSettingsChanged: logged out - cancel notification");
				NotificationHelper.cancelNotifications(mNotificationManager);
			}
		}
	}

	public void notifyServiceAvailable() {
		// Update notifications, that would need services!
		setupNotifications();
	}

	public void setupNotifications() {
		// With notifications disabled, nothing is set up. Otherwise only the status, messages,
		// chat room and file transfer helpers are set up here.
		if (!mSettings.getBool(ESetting.NotificationsEnabled))
			return;

		mNotificationStatus.setupNotification();
		mNotificationMessages.setupNotification();
		mNotificationChatRoom.setupNotification();
		mNotificationFileTransfer.setupNotification();
	}

	/**
	 * Every intent goes to all five action-handling helpers in this fixed order, and nothing stops
	 * the chain early.
	 */
	public void handleActions(Intent intent) {
		mNotificationCallLog.handleAction(intent);
		mNotificationIncomingCall.handleAction(intent);
		mNotificationMessages.handleAction(intent);
		mNotificationChatRoom.handleAction(intent);
		mNotificationFileTransfer.handleAction(intent);
	}

	public void createTemporaryStatus(ControllersService controllersService) {
		// Reads Settings directly instead of mSettings, so this also works before the controllers
		// callback has run.
		Settings settings = Settings.get(mAppContext);
		if (settings.getBool(ESetting.NotificationsEnabled)) {
			mNotificationStatus.createTemporaryStatus(controllersService);
		}
	}

	public void updateServiceNotification() {
		// Unlike setupNotifications, this does not check NotificationsEnabled.
		mNotificationStatus.setupNotification();
	}

	public void onShutdown() {
		// Of all the helpers, only the messages helper is told about shutdown.
		mNotificationMessages.onShutdown();
	}
}

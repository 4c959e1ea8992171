/*
 * Firebase messaging service that records the entry point and forwards each message with a data
 * map to `PushMessageHelper.consume`, as unbuffered and with itself as the context.
 */
package com.lanvino.common.controller.push_old.fcm;

import com.lanvino.common.controller.push_old.PushMessageHelper;
import com.lanvino.common.modules.android.EntryPointTracker;
import com.lanvino.common.util.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives Firebase Cloud Messaging PUSHes and hands them over for parsing and dispatching. */
public class FCMMessageReceiverService extends FirebaseMessagingService {

	private static final String TAG = "FCMMessageReceiverService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		EntryPointTracker.INSTANCE.track(TAG);
		Log.d(TAG, "FCM message - onMessageReceived: " + remoteMessage.toString());
		// The sender comes from the `RemoteMessage` itself, so no separate sender or data `Bundle`
		// is passed.
		if (remoteMessage.getData() != null) {
			PushMessageHelper.consume(null, remoteMessage,
					null, this, false);
		}
	}
}

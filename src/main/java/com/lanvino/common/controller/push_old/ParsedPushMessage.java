/*
 * Wraps a Firebase RemoteMessage's sender and data map so callers can read its numeric type and
 * copy the data into an Android Bundle. The constructor is private, so parseFromRemoteMessage is
 * the only way to build one. It turns a null message into null and a null data map into an empty
 * HashMap, so getType and toBundle never see a null map.
 */
package com.lanvino.common.controller.push_old;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/** A push message's data; its "type" entry (1 = an incoming call) is the message type, 0 when absent. */
public final class ParsedPushMessage {
	public static final String KEY_TYPE = "type";
	public static final String KEY_FROM = "from";

	private final String from;
	private final Map<String, String> data;

	private ParsedPushMessage(String from, Map<String, String> data) {
		this.from = from;
		this.data = data;
	}

	@Nullable
	public static ParsedPushMessage parseFromRemoteMessage(@Nullable RemoteMessage remoteMessage) {
		if (remoteMessage == null) {
			return null;
		}
		Map<String, String> data = remoteMessage.getData();
		return new ParsedPushMessage(remoteMessage.getFrom(), data == null ? new HashMap<>() : data);
	}

	public int getType() {
		try {
			// Integer.parseInt throws NumberFormatException for null as well, so a missing "type"
			// entry also ends in the catch; values such as "" or "abc" give 0 too.
			return Integer.parseInt(data.get(KEY_TYPE));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Every data entry as a string; withSender adds the sender under "from". */
	public Bundle toBundle(boolean withSender) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}
		if (withSender) {
			// This is put after the data entries, so a data entry that is itself named "from" is
			// overwritten by the sender.
			bundle.putString(KEY_FROM, from);
		}
		return bundle;
	}

	@Override
	public String toString() {
		// Only the data keys are printed, not their values.
		return "ParsedPushMessage{from=" + from + ", type=" + getType() + ", data=" + data.keySet() + "}";
	}
}

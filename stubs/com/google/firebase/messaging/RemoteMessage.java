// Stand-in for Firebase's RemoteMessage (firebase-messaging is not served): a push's sender and data.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
	private final String from;
	private final Map<String, String> data;

	public RemoteMessage(String from, Map<String, String> data) {
		this.from = from;
		this.data = data;
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	@Override
	public String toString() {
		return "RemoteMessage{from=" + from + ", data=" + data + "}";
	}
}

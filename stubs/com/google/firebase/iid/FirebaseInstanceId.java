// Stand-in for Firebase's FirebaseInstanceId (push has no server here): hands out this install's token, settable.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private volatile String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return token;
	}

	/** The token the next getToken calls give; "" stands for a failed fetch. */
	public void setToken(String token) {
		this.token = token;
	}
}

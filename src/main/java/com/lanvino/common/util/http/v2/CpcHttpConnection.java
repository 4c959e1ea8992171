/*
 * Wraps an HttpURLConnection and passes each getter and setter straight to it. It adds one step:
 * setCustomCpcCertValidation can swap in a TLS socket factory and a host name check that accept
 * any certificate and any host. That call has to come before the connection connects to take
 * effect, since the socket factory is used when connecting.
 */
package com.lanvino.common.util.http.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** An HTTP(S) connection of the app, over the platform's {@link HttpURLConnection}. */
public class CpcHttpConnection {

	private final HttpURLConnection connection;

	public CpcHttpConnection(HttpURLConnection connection) {
		this.connection = connection;
	}

	/**
	 * With {@code true}, this HTTPS connection accepts any server certificate and host name
	 * (what a "ignore TLS certificate" setting asks for); {@code false} keeps the platform's checks.
	 */
	public void setCustomCpcCertValidation(boolean acceptAll) {
		// Plain HTTP connections and a false argument leave the connection untouched.
		if (!acceptAll || !(connection instanceof HttpsURLConnection)) {
			return;
		}
		// Its checks return without throwing, so every chain passes; no issuers are named.
		TrustManager trustAll = new X509TrustManager() {
			@Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
			@Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			@Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers and a null random source take the platform defaults; only the
			// trust manager is replaced.
			context.init(null, new TrustManager[] { trustAll }, null);
			HttpsURLConnection https = (HttpsURLConnection) connection;
			https.setSSLSocketFactory(context.getSocketFactory());
			// Any host name is accepted, even one not on the certificate.
			https.setHostnameVerifier((host, session) -> true);
		} catch (GeneralSecurityException e) {
			// A missing TLS algorithm or a failed init is rethrown unchecked, so callers need not
			// catch it.
			throw new IllegalStateException(e);
		}
	}

	public boolean getInstanceFollowRedirects() { return connection.getInstanceFollowRedirects(); }

	public void setInstanceFollowRedirects(boolean follow) { connection.setInstanceFollowRedirects(follow); }

	public String getRequestMethod() { return connection.getRequestMethod(); }

	public void setRequestMethod(String method) throws IOException { connection.setRequestMethod(method); }

	public int getConnectTimeout() { return connection.getConnectTimeout(); }

	public void setConnectTimeout(int millis) { connection.setConnectTimeout(millis); }

	public int getReadTimeout() { return connection.getReadTimeout(); }

	public void setReadTimeout(int millis) { connection.setReadTimeout(millis); }

	public boolean getDoOutput() { return connection.getDoOutput(); }

	public void setDoOutput(boolean doOutput) { connection.setDoOutput(doOutput); }

	public void setRequestProperty(String key, String value) { connection.setRequestProperty(key, value); }

	/**
	 * Sets the body length up front and streams the body without buffering; it has to be called
	 * before connecting.
	 */
	public void setFixedLengthStreamingMode(int length) { connection.setFixedLengthStreamingMode(length); }

	public OutputStream getOutputStream() throws IOException { return connection.getOutputStream(); }

	public InputStream getInputStream() throws IOException { return connection.getInputStream(); }

	public int getResponseCode() throws IOException { return connection.getResponseCode(); }
}

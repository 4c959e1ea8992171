// Stand-in for the onboarding and provisioning servers: HTTP on 127.0.0.1 at an ephemeral port, replies computed from the posted XML.
package com.lanvino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * {@link #REGISTER} takes {@code <register>}: with an activationCode it answers that code's user and password
 * ({@code <onboarding user password/>}, 403 for an unknown code); without one it needs a pushToken and answers a
 * phoneId ({@code <onboarding phoneId/>}), which becomes the password of user uuid. {@link #REFRESH} takes
 * {@code <login user password>} and answers {@code <onboarding wipe/>}; {@link #LOGIN} takes the same and answers
 * the user's settings XML. A wrong password gets 403.
 */
public final class ProvisioningServer {
	public static final String REGISTER = "/register";
	public static final String REFRESH = "/refresh";
	public static final String LOGIN = "/login";

	private final HttpServer server;
	private final Map<String, String[]> activationCodes = new ConcurrentHashMap<>();
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, String> profiles = new ConcurrentHashMap<>();
	private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
	private final Set<String> wiped = ConcurrentHashMap.newKeySet();

	private ProvisioningServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(REGISTER, exchange -> handle(exchange, this::register));
		server.createContext(REFRESH, exchange -> handle(exchange, login -> loggedIn(login)
				? reply("wipe", String.valueOf(wiped.contains(login.getAttribute("user")))) : null));
		server.createContext(LOGIN, exchange -> handle(exchange, login -> loggedIn(login)
				? profiles.getOrDefault(login.getAttribute("user"), "<cpc_mobile version=\"1.0\"/>") : null));
		server.start();
	}

	public static ProvisioningServer start() throws IOException {
		return new ProvisioningServer();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void addActivationCode(String code, String user, String password) {
		activationCodes.put(code, new String[] { user, password });
	}

	public void addUser(String user, String password) {
		passwords.put(user, password);
	}

	/** The settings XML that the provisioning login of this user returns. */
	public void setProfile(String user, String settingsXml) {
		profiles.put(user, settingsXml);
	}

	/** The next refresh of this user answers wipe="true". */
	public void wipe(String user) {
		wiped.add(user);
	}

	/** The push token that the device registered under this uuid, or null. */
	public String pushTokenOf(String uuid) {
		return pushTokens.get(uuid);
	}

	/** The password that user has here (for a registered device, its phoneId), or null. */
	public String passwordOf(String user) {
		return passwords.get(user);
	}

	public void stop() {
		server.stop(0);
	}

	private String register(Element register) {
		String code = register.getAttribute("activationCode");
		if (register.hasAttribute("activationCode")) {
			String[] credentials = activationCodes.get(code);
			if (credentials == null) {
				return null;
			}
			passwords.put(credentials[0], credentials[1]);
			return reply("user", credentials[0], "password", credentials[1]);
		}
		String uuid = register.getAttribute("uuid");
		String token = register.getAttribute("pushToken");
		if (token.isEmpty()) {
			return null;
		}
		String phoneId = "phone-" + Integer.toHexString(uuid.hashCode());
		pushTokens.put(uuid, token);
		passwords.put(uuid, phoneId);
		return reply("phoneId", phoneId);
	}

	private boolean loggedIn(Element login) {
		String password = passwords.get(login.getAttribute("user"));
		return password != null && password.equals(login.getAttribute("password"));
	}

	private static String reply(String... attributes) {
		StringBuilder xml = new StringBuilder("<cpc_mobile version=\"1.0\"><onboarding");
		for (int i = 0; i < attributes.length; i += 2) {
			xml.append(' ').append(attributes[i]).append("=\"").append(attributes[i + 1]
					.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
		}
		return xml.append("/></cpc_mobile>").toString();
	}

	private interface Reply {
		/** The reply body, or null for 403. */
		String to(Element request);
	}

	private static void handle(HttpExchange exchange, Reply reply) throws IOException {
		String body;
		try {
			Element request = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody()).getDocumentElement().getElementsByTagName("*").item(0);
			body = request == null ? null : reply.to(request);
		} catch (Exception e) {
			body = null;
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 403 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

// Stand-in for a Genband REST server's address book and directory: HTTP on 127.0.0.1 at an ephemeral port, answering from the entries it is given.
package com.lanvino.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * With Basic authentication of a user it was given, {@code GET /rest/version/1/user/{user}/addressbook} answers that
 * user's friends as a JSON array of {id, firstName, lastName, phone, presence}, and
 * {@code GET /rest/version/1/user/{user}/directory?criteria=q} the directory entries whose first or last name holds
 * q in any case. A wrong password gets 401, an unknown user or path 404.
 */
public final class GenbandServer {
	private static final String PREFIX = "/rest/version/1/user/";

	private final HttpServer server;
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, List<JsonObject>> friends = new ConcurrentHashMap<>();
	private final List<JsonObject> directory = new CopyOnWriteArrayList<>();

	private GenbandServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PREFIX, this::handle);
		server.start();
	}

	public static GenbandServer start() throws IOException {
		return new GenbandServer();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void addUser(String user, String password) {
		passwords.put(user, password);
		friends.put(user, new CopyOnWriteArrayList<>());
	}

	/** A friend in the user's address book; presence "available" when online. */
	public void addFriend(String user, String id, String firstName, String lastName, String phone, boolean online) {
		JsonObject friend = entry(id, firstName, lastName, phone);
		friend.addProperty("presence", online ? "available" : "unavailable");
		friends.get(user).add(friend);
	}

	public void addDirectoryEntry(String id, String firstName, String lastName, String phone) {
		directory.add(entry(id, firstName, lastName, phone));
	}

	public void stop() {
		server.stop(0);
	}

	private static JsonObject entry(String id, String firstName, String lastName, String phone) {
		JsonObject entry = new JsonObject();
		entry.addProperty("id", id);
		entry.addProperty("firstName", firstName);
		entry.addProperty("lastName", lastName);
		entry.addProperty("phone", phone);
		return entry;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] userAndResource = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/", 2);
		String password = passwords.get(userAndResource[0]);
		if (password == null || userAndResource.length < 2) {
			send(exchange, 404, "");
			return;
		}
		String expected = "Basic " + Base64.getEncoder().encodeToString((userAndResource[0] + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "");
			return;
		}
		JsonArray answer = new JsonArray();
		if (userAndResource[1].equals("addressbook")) {
			friends.get(userAndResource[0]).forEach(answer::add);
		} else if (userAndResource[1].equals("directory")) {
			String query = exchange.getRequestURI().getRawQuery();
			String criteria = query != null && query.startsWith("criteria=")
					? URLDecoder.decode(query.substring("criteria=".length()), "UTF-8").toLowerCase(Locale.ROOT) : "";
			for (JsonObject entry : directory) {
				if (entry.get("firstName").getAsString().toLowerCase(Locale.ROOT).contains(criteria)
						|| entry.get("lastName").getAsString().toLowerCase(Locale.ROOT).contains(criteria)) {
					answer.add(entry);
				}
			}
		} else {
			send(exchange, 404, "");
			return;
		}
		send(exchange, 200, answer.toString());
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

// Stand-in for a BroadWorks Xsi server's enterprise directory and call logs: HTTP on 127.0.0.1 at an ephemeral port, answering from the entries it is given.
package com.lanvino.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * {@code GET /com.broadsoft.xsi-actions/v2.0/user/{userId}/directories/Enterprise}, with Basic authentication of a
 * user it was given, answers the {@code <Enterprise>} entries whose firstName or lastName match the query's
 * patterns ("*" any text, a "/i" suffix any case; both must match unless searchCriteriaModeOr=true); without a
 * pattern it answers all of them. {@code GET .../user/{userId}/directories/CallLogs} answers the user's call logs
 * ({@code <CallLogs>} with {@code placed}, {@code received} and {@code missed} groups of {@code callLogsEntry}).
 * A wrong password gets 401, any other path 404.
 */
public final class XsiServer {
	private static final String PREFIX = "/com.broadsoft.xsi-actions/v2.0/user/";
	private static final String DIRECTORY = "/directories/Enterprise";
	private static final String CALL_LOGS = "/directories/CallLogs";
	private static final String[] CALL_LOG_GROUPS = { "placed", "received", "missed" };
	private static final String[] SEARCHED = { "firstName", "lastName" };

	private final HttpServer server;
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final List<Map<String, String>> entries = new CopyOnWriteArrayList<>();
	private final Map<String, List<Map<String, String>>> callLogs = new ConcurrentHashMap<>();
	private final AtomicInteger lastCallLogId = new AtomicInteger();

	private XsiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static XsiServer start() throws IOException {
		return new XsiServer();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void addUser(String userId, String password) {
		passwords.put(userId, password);
	}

	public void addEntry(String userId, String firstName, String lastName, String number) {
		Map<String, String> entry = new HashMap<>();
		entry.put("userId", userId);
		entry.put("firstName", firstName);
		entry.put("lastName", lastName);
		entry.put("number", number);
		entries.add(entry);
	}

	/** A call in the log of {@code userId}; {@code group} is placed, received or missed, {@code time} in ms since the epoch. */
	public void addCallLog(String userId, String group, String name, String number, long time) {
		Map<String, String> entry = new HashMap<>();
		entry.put("callLogId", String.valueOf(lastCallLogId.incrementAndGet()));
		entry.put("name", name);
		entry.put("phoneNumber", number);
		entry.put("time", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx").format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault())));
		callLogs.computeIfAbsent(userId + "/" + group, key -> new CopyOnWriteArrayList<>()).add(entry);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String rest = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
		String user = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : "";
		String resource = rest.substring(user.length());
		if (!passwords.containsKey(user) || !(resource.equals(DIRECTORY) || resource.equals(CALL_LOGS))) {
			send(exchange, 404, "");
			return;
		}
		String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + passwords.get(user)).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "");
			return;
		}
		if (resource.equals(CALL_LOGS)) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CallLogs xmlns=\"http://schema.broadsoft.com/xsi\">");
			for (String group : CALL_LOG_GROUPS) {
				xml.append('<').append(group).append('>');
				callLogs.getOrDefault(user + "/" + group, new ArrayList<>()).forEach(entry -> append(xml, "callLogsEntry", entry));
				xml.append("</").append(group).append('>');
			}
			send(exchange, 200, xml.append("</CallLogs>").toString());
			return;
		}
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		boolean any = "true".equals(params.get("searchCriteriaModeOr"));
		// Only the entry list is written. A real Xsi Enterprise answer also carries startIndex,
		// numberOfRecords and totalAvailableRecords. Paging parameters such as start and results
		// are not read here, so every matching entry comes back in one answer.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Enterprise xmlns=\"http://schema.broadsoft.com/xsi\"><enterpriseDirectory>");
		for (Map<String, String> entry : entries) {
			List<Boolean> matches = new ArrayList<>();
			for (String field : SEARCHED) {
				if (params.containsKey(field)) {
					matches.add(pattern(params.get(field)).matcher(entry.get(field)).matches());
				}
			}
			if (matches.isEmpty() || (any ? matches.contains(true) : !matches.contains(false))) {
				append(xml, "directoryDetails", entry);
			}
		}
		send(exchange, 200, xml.append("</enterpriseDirectory></Enterprise>").toString());
	}

	private static void append(StringBuilder xml, String element, Map<String, String> fields) {
		xml.append('<').append(element).append('>');
		fields.forEach((tag, value) -> xml.append('<').append(tag).append('>')
				.append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(tag).append('>'));
		xml.append("</").append(element).append('>');
	}

	private static Pattern pattern(String value) {
		boolean anyCase = value.endsWith("/i");
		String[] parts = (anyCase ? value.substring(0, value.length() - 2) : value).split("\\*", -1);
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
		}
		return Pattern.compile(regex.toString(), anyCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
	}

	private static Map<String, String> params(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

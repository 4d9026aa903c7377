/*
 * Stand-in for the app's backend server, which can't be had here. It listens on this machine
 * (the baseurl resource points at it), answers each path that the app calls, keeps what it is
 * sent and prints a line for each request. Its promo messages and page-login users come from
 * data.properties beside it; it serves the files of files/ beside it.
 * Start it alone with: java stubs/server/backend/Backend.java
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Backend {
	public static final int PORT = 8089;
	private static final String HOME = "stubs/server/backend/";

	private static HttpServer server;
	private static final Properties data = new Properties();
	private static final Map<String, List<Map<String, String>>> received = new HashMap<>();

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try (InputStream in = new FileInputStream(HOME + "data.properties")) {
			data.load(in);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", Backend::handle);
		server.start();
	}

	/** The forms posted to a path ("/device/register"), oldest first. */
	public static synchronized List<Map<String, String>> received(String path) {
		return new ArrayList<>(received.getOrDefault(path, List.of()));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		System.out.println("backend: " + exchange.getRequestMethod() + " " + path + " " + form);
		synchronized (Backend.class) {
			received.computeIfAbsent(path, key -> new ArrayList<>()).add(form);
		}
		String[] parts = path.substring(1).split("/");
		String answer = "{\"result\":\"ok\"}";
		if (parts[0].equals("files")) {
			Path file = Path.of(HOME, "files", parts[parts.length - 1]);
			reply(exchange, Files.exists(file) ? 200 : 404, Files.exists(file) ? Files.readAllBytes(file) : new byte[0]);
			return;
		} else if (parts[0].equals("promo")) {
			answer = "{\"message\":" + quote(data.getProperty("promo." + parts[1], "")) + "}";
		} else if (path.startsWith("/facebook/register/")) {
			answer = "{\"user_profile\":{\"facebook_token\":" + quote(form.get("token")) + "}}";
		} else if (path.startsWith("/auth/login/")) {
			String password = data.getProperty("user." + form.get("user"));
			boolean right = password != null && password.equals(form.get("password"));
			answer = right ? "{\"auth\":true,\"user_profile\":{\"user\":" + quote(form.get("user")) + "}}" : "{\"auth\":false}";
		} else if (!path.equals("/device/register") && !path.equals("/mailinglist/register") && !path.startsWith("/auth/logout/")) {
			reply(exchange, 404, new byte[0]);
			return;
		}
		reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String quote(String text) {
		return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("backend: listening on http://localhost:" + PORT + "/");
	}
}

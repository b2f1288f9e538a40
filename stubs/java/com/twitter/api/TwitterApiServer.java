/*
 * Stands in for Twitter's API (api.twitter.com), which can't be had here: an HTTP server on loopback
 * answering the calls twitter4j makes for the app's sign-in and tweets. It issues request tokens, shows
 * an authorisation page leading to the app's callback URL with the verifier it issued for that token,
 * gives an access token for that verifier once, and takes status updates (with or without media) sent
 * with an access token it gave. It keeps the statuses it takes and refuses a text it already holds with
 * 403, as Twitter does. start() runs it and points twitter4j at it through twitter4j's own system
 * properties.
 */
package com.twitter.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TwitterApiServer {

	/** The statuses taken, in order: text to the media sent with it (null for none). */
	public final Map<String, byte[]> statuses = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Set<String> accessTokens = new HashSet<String>();
	private final HttpServer server;
	private int issued = 0;
	private static TwitterApiServer running;
	private static int port = 0;

	/**
	 * Starts the server on loopback, unless it runs, and points twitter4j at it through its twitter4j.*
	 * system properties. twitter4j keeps the settings it first reads for its authorisation URL, so a
	 * server started again after stop() takes the port of the first.
	 */
	public static synchronized TwitterApiServer start() {
		if (running == null) {
			try {
				running = new TwitterApiServer();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			port = running.server.getAddress().getPort();
			String base = "http://127.0.0.1:" + port + "/";
			System.setProperty("twitter4j.http.useSSL", "false");
			System.setProperty("twitter4j.restBaseURL", base + "1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		}
		return running;
	}

	public void stop() {
		server.stop(0);
		running = null;
	}

	private TwitterApiServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> params = new HashMap<String, String>();
		byte[] media = null;
		Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
		while (pair.find()) {
			params.put(pair.group(1), decode(pair.group(2)));
		}
		if (type != null && type.startsWith("multipart/form-data")) {
			for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int start = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (start >= 0 && name.find()) {
					byte[] value = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
					if (name.group(1).equals("media[]")) {
						media = value;
					} else {
						params.put(name.group(1), new String(value, StandardCharsets.UTF_8));
					}
				}
			}
		} else {
			for (String field : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
				String[] keyValue = field.split("=", 2);
				if (keyValue.length == 2) {
					params.put(keyValue[0], decode(keyValue[1]));
				}
			}
		}
		String token = params.get("oauth_token");
		int code = 200;
		String answer;
		if (path.equals("/oauth/request_token") && params.get("oauth_callback") != null) {
			token = "request" + ++issued;
			callbacks.put(token, params.get("oauth_callback"));
			answer = "oauth_token=" + token + "&oauth_token_secret=secret" + issued + "&oauth_callback_confirmed=true";
		} else if (path.equals("/oauth/authorize") && callbacks.containsKey(token)) {
			verifiers.put(token, "verifier" + ++issued);
			answer = "<html><body><a href=\"" + callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier="
					+ verifiers.get(token) + "\">連携アプリを認証</a></body></html>";
		} else if (path.equals("/oauth/access_token") && verifiers.containsKey(token)
				&& verifiers.remove(token).equals(params.get("oauth_verifier"))) {
			token = "access" + ++issued;
			accessTokens.add(token);
			answer = "oauth_token=" + token + "&oauth_token_secret=secret" + issued + "&user_id=" + issued;
		} else if (path.startsWith("/1.1/statuses/update") && accessTokens.contains(token)
				&& params.get("status") != null) {
			// Unlike Twitter, this stub asks only for an access token it issued. It checks no
			// OAuth signature or consumer key and takes a status text of any length.
			String text = params.get("status");
			if (statuses.containsKey(text)) {
				code = 403;
				answer = "{\"errors\":[{\"message\":\"Status is a duplicate.\",\"code\":187}]}";
			} else {
				statuses.put(text, media);
				// Here the id is the count of statuses kept, so ids run 1, 2, 3. Twitter's status
				// ids are large unique numbers, not counts.
				answer = "{\"id\":" + statuses.size() + ",\"text\":" + JSONObject.quote(text) + "}";
			}
		} else {
			code = 401;
			answer = "{\"errors\":[{\"message\":\"Could not authenticate you\",\"code\":32}]}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}

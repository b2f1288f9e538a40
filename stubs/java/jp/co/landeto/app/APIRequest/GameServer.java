/*
 * Stand-in for the game's server (a host not to be had here): an HTTPS server on loopback
 * (127.0.0.1, a free port) with a certificate it makes itself with the JDK's keytool.
 * Each API path it knows, /api/<name>, asks for basic auth first and then answers with a JSON
 * object of the form fields posted to it; any other path gets 404.
 */
package jp.co.landeto.app.APIRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class GameServer {
	private static final List<String> APIS = Arrays.asList("create", "auth", "userInfo", "ticket", "ticketTrade", "heartTrade", "score", "ping", "joint");
	private static final String STORE_PASS = "gameserver";
	private static HttpsServer server;

	/** Starts the server once; later calls keep the running one. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		File store = File.createTempFile("gameserver", ".p12");
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASS, "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(store);
		keys.load(in, STORE_PASS.toCharArray());
		in.close();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, STORE_PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				byte[] answer = new byte[0];
				int status = 200;
				if (!APIS.contains(exchange.getRequestURI().getPath().substring("/api/".length()))) {
					status = 404;
				} else if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"game\"");
					status = 401;
				} else {
					TreeMap<String, String> fields = new TreeMap<String, String>();
					for (String field : body.split("&")) {
						String[] pair = field.split("=", 2);
						if (pair.length == 2) {
							fields.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
						}
					}
					answer = new JSONObject(fields).toString().getBytes("UTF-8");
					exchange.getResponseHeaders().set("Content-Type", "application/json");
				}
				exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
	}

	/** The URL of an API on the running server, e.g. url("auth"). */
	public static String url(String api) {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/api/" + api;
	}

	/** Stops the server, so that a program that started it can end. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}
}

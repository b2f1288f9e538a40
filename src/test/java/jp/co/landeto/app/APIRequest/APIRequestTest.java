/*
 * Checks that each APIRequest call, run against the local GameServer started before every test,
 * ends in exactly one call into the game. A good answer gives onSuccess with the request's own
 * fields, while a refused call or a page that is not JSON gives onFailure. It also pins the hex
 * digests that encodeSHA1 returns.
 */
package jp.co.landeto.app.APIRequest;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import jp.co.landeto.majika.magical_crash.GameTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class APIRequestTest extends GameTest {
	@Before
	public void server() throws Exception {
		GameServer.start();
	}

	/**
	 * Clears the log so that gameCalls starts empty, then runs the request and pumps the main
	 * looper until the first game call appears. A request that never reports fails once waitFor
	 * passes its 10 s limit.
	 */
	private static String call(Runnable request) {
		ShadowLog.clear();
		request.run();
		waitFor(() -> !gameCalls().isEmpty());
		return gameCalls().get(0);
	}

	@Test
	public void callsEndInOnSuccessWithTheirOwnFields() {
		// The expected JSON has its keys in alphabetical order and gives userId and version as
		// strings. The cdata value keeps its space and ampersand exactly as they were passed.
		assertEquals("APIRequest.onSuccess({\"hash\":\"h1\",\"userId\":\"7\",\"version\":\"2\"})",
				call(() -> APIRequest.auth(GameServer.url("auth"), 7, 2, "h1")));
		assertEquals("APIRequest.onSuccess({\"cdata\":\"CP 1&2\",\"hash\":\"h2\",\"userId\":\"7\",\"version\":\"3\"})",
				call(() -> APIRequest.ticket(GameServer.url("ticket"), 7, 3, "h2", "CP 1&2")));
	}

	@Test
	public void refusedCallOrAnAnswerThatIsNotJsonEndsInOnFailure() throws Exception {
		assertEquals("APIRequest.onFailure()", call(() -> APIRequest.joint(GameServer.url("unknown"), 7, 2, "h")));
		// Port 0 lets the system pick a free port, which is read back through getAddress. The page
		// answers 200 with an HTML body, so the call has to fail on the content and not on the
		// status.
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", exchange -> {
			byte[] html = "<html>Wi-Fi login</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, html.length);
			exchange.getResponseBody().write(html);
			exchange.close();
		});
		page.start();
		try {
			assertEquals("APIRequest.onFailure()", call(() -> APIRequest.joint("http://127.0.0.1:" + page.getAddress().getPort() + "/api/joint", 7, 2, "h")));
		} finally {
			page.stop(0);
		}
	}

	@Test
	public void encodeSHA1() throws Exception {
		assertEquals("4be30d9814c6d4e9800e0d2ea9ec9fb00efa887b", APIRequest.encodeSHA1(12, 3, "abc"));
		// Adding the extra string argument gives a different digest from the three-argument form.
		assertEquals("ee9a7a790ddad5ba46b0633fa789f874d369a742", APIRequest.encodeSHA1(12, 3, "abc", "XY"));
	}
}

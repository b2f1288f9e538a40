/*
 * Stand-in for the reward-ad SDK's ad server (a host not had here): an HTTP server on loopback
 * that answers each format's request with a page made from its params, and keeps every request
 * it gets, the tracking ones among them. Its campaigns are only those given with addCampaign.
 */
package net.jalnedor.appdriver.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {
	private final HttpServer server;
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<Integer> campaigns = new CopyOnWriteArrayList<Integer>();

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				URI uri = exchange.getRequestURI();
				requests.add(uri.toString());
				byte[] page = page(uri).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		server.start();
	}

	/** The root URL, for the system property "appdriver.url". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void addCampaign(int campaignId) {
		campaigns.add(campaignId);
	}

	/** Every request's path and query, in the order they came. */
	public List<String> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private String page(URI uri) throws IOException {
		Map<String,String> params = new HashMap<String,String>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] keyValue = pair.split("=", 2);
				params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
		}
		String type = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
		StringBuilder page = new StringBuilder("<html><body>");
		if (type.equals("i")) {
			if (params.containsKey("item_name")) {
				page.append("<p>").append(params.get("item_name")).append(" ").append(params.get("item_price")).append("</p>");
			}
			for (int campaignId : campaigns) {
				page.append(link(String.valueOf(campaignId), params));
			}
		} else if (type.equals("r")) {
			page.append(link(params.get("campaign_id"), params));
		} else if (type.equals("xi") || type.equals("si")) {
			for (String campaignId : params.get("campaign_id") == null ? new String[0] : params.get("campaign_id").split("-")) {
				if (campaignId.length() > 0) {
					page.append(link(campaignId, params));
				}
			}
			if (type.equals("si")) {
				page.append("<a href=\"ada://close\">閉じる</a>");
			}
		} else if (type.equals("c") || type.equals("click")) {
			page.append("<p>キャンペーン ").append(params.get("campaign_id")).append("</p>");
		}
		return page.append("</body></html>").toString();
	}

	/** An ad's link: the server's click page for the campaign, crediting the request's identifier. */
	private String link(String campaignId, Map<String,String> params) throws IOException {
		String identifier = params.containsKey("identifier") ? "&amp;identifier=" + URLEncoder.encode(params.get("identifier"), "UTF-8") : "";
		return "<a href=\"" + getUrl() + "click?campaign_id=" + campaignId + identifier + "\">キャンペーン " + campaignId + "</a>";
	}
}

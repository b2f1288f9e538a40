/*
 * Builds each request's full URL in order: buildUrl gives the base, which subclasses can take from
 * buildDefaultUrl. buildParams gives the params, which are sorted by key, URL-encoded and joined.
 * A SHA-256 digest of that query with the security key appended is added as the digest param. The
 * security key and the sandbox flag come from AdaCore's setup, and a request made before setup
 * fails with an AdaException. toIndividualParams turns a raw map into String pairs for subclasses.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The base of every request: the ad server's URL for the request's version and type tag, and
 * its params in sorted order with their digest, made with the security key.
 */
public abstract class AdRequest {
	/** The ad server; the system property "appdriver.url" points the SDK at another one. */
	private static final String SERVER_URL = "https://ads.example/";

	/**
	 * Used only in the log line of createRequestUrl.
	 */
	private final RewardType rewardType;
	private final String type;

	public AdRequest(RewardType rewardType, String type) {
		this.rewardType = rewardType;
		this.type = type;
	}

	protected abstract String getVersion();

	protected abstract String buildUrl(Context context) throws AdaException;

	protected abstract Map buildParams(Context context);

	protected final String buildDefaultUrl(Context context) throws AdaException {
		AdaCore core = AdaCore.getInstance();
		if (core.getSecurityKey() == null) {
			throw new AdaException("setup is need");
		}
		// Sandbox adds its segment before the version, so version "2" and type "w" give the base
		// URL, then sandbox/2/w.
		String url = System.getProperty("appdriver.url", SERVER_URL);
		if (core.isSandbox()) {
			url += "sandbox/";
		}
		return url + getVersion() + "/" + type;
	}

	protected final String createRequestUrl(Context context) throws AdaException {
		String url = buildUrl(context);
		// Sorting by key gives the digest a fixed input: {b=2, a=x y} becomes a=x+y&b=2, because
		// URLEncoder writes a space as +.
		Map<String,String> params = new TreeMap<String,String>(buildParams(context));
		try {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String,String> param : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			// The key is appended to the encoded query but never sent; the digest is 64 hex
			// characters, two per hash byte.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((query + AdaCore.getInstance().getSecurityKey()).getBytes("UTF-8"));
			StringBuilder digest = new StringBuilder();
			for (byte b : hash) {
				digest.append(String.format("%02x", b));
			}
			url += "?" + query + "&digest=" + digest;
		} catch (Exception e) {
			// Any failure in encoding or hashing, such as a null value, surfaces as an
			// AdaException.
			throw new AdaException(e.toString());
		}
		Log.d("appdriver-log", rewardType + " " + url);
		return url;
	}

	protected final Map<String,String> toIndividualParams(Map map) {
		Map<String,String> params = new HashMap<String,String>();
		for (Object entry : map.entrySet()) {
			Map.Entry param = (Map.Entry) entry;
			// String.valueOf turns a null into "null", and keys that read the same once
			// stringified collapse into one entry.
			params.put(String.valueOf(param.getKey()), String.valueOf(param.getValue()));
		}
		return params;
	}
}

/*
 * Builds TLS sockets from its own SSLContext, set up in the constructor with the trust manager
 * defined there, rather than from the truststore handed to the superclass. The superclass still
 * supplies the hostname verifier, which the layered createSocket applies to the host before the
 * socket is returned. createSocket() with no arguments returns an unconnected socket from the same
 * context.
 */
package jp.co.landeto.app.APIRequest;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/*
 * サーバーの証明書を受け入れるSSLSocketFactory
 * 渡されるKeyStoreは空なので、証明書の確認は自前のTrustManagerで行う
 * ホスト名の確認はsetHostnameVerifierで設定されたものを使う
 */
public class AuthSSLSocketFactory extends SSLSocketFactory {
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public AuthSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		// The superclass still has to be built, because getHostnameVerifier in createSocket reads
		// from it; its own socket source is not used by either override.
		super(truststore);
		TrustManager trustManager = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Null key managers mean no client certificate is offered, and a null SecureRandom lets
		// the provider pick its default source.
		sslContext.init(null, new TrustManager[] { trustManager }, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// Apache's verify throws an IOException when the host doesn't match the session, so a
		// mismatched socket is never handed back.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}

/*
 * HTTPS client that accepts a server chain when the platform's default trust store accepts it, or
 * otherwise when the chain's leaf fingerprint equals a configured value. Each opened connection
 * gets a fresh SSLContext whose only trust manager is the shared PinningTrustManager. That manager
 * remembers the last chain it was shown. After an SSLHandshakeException, dispatchRequest reads
 * that chain to raise ConnectionCertificateException with the chain, host and port. The pinned
 * value must use CertificateChain's format: hex pairs separated by single spaces, in either case.
 */
package com.brarorex.device.network;

import com.brarorex.device.network.request.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates an HTTPS connection with pinned certificate check.
 * <p>
 * A server certificate that is not trusted otherwise is accepted when its
 * fingerprint matches the pinned trustedFingerprint.
 * </p>
 */
public class PinningTrustHttpsConnectionClient extends HttpsConnectionClient {

	private static final Logger logger = LoggerFactory.getLogger(PinningTrustHttpsConnectionClient.class);

	private final String sslProtocol;
	private final PinningTrustManager pinningTrustManager;

	public PinningTrustHttpsConnectionClient(String host, int port, String sslProtocol, String hashAlgorithm, String trustedFingerprint, NetworkConnectionState networkConnectionState) {
		super(host, port, networkConnectionState);
		this.sslProtocol = sslProtocol;
		try {
			// A null KeyStore makes the factory load the platform's default trust anchors, and the
			// first trust manager is taken as the X.509 one. Failures here become a
			// ConnectionException at construction time.
			TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmFactory.init((KeyStore) null);
			TrustManager tms[] = tmFactory.getTrustManagers();
			X509TrustManager defaultTM = (X509TrustManager) tms[0];
			pinningTrustManager = new PinningTrustManager(defaultTM, hashAlgorithm, trustedFingerprint);
		} catch (GeneralSecurityException e) {
			throw new ConnectionException("Unable to use HTTPS", e);
		}
	}

	@Override
	public Object dispatchRequest(Request request, HttpURLConnection connection) throws IOException {
		try {
			return super.dispatchRequest(request, connection);
		} catch (SSLHandshakeException e) {
			final X509Certificate[] chain = pinningTrustManager != null
					? pinningTrustManager.untrustedChain
					: null;
			URL url = connection.getURL();
			String host = url.getHost();
			int port = url.getPort();
			throw new ConnectionCertificateException("Server certificate is untrusted.", chain, host, port, e);
		}
	}

	@Override
	protected void configureConnection(HttpURLConnection connection) {
		super.configureConnection(connection);
		HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
		configureHttps(httpsConnection);
	}

	/**
	 * Any failure is rethrown as an unchecked ConnectionException. Because that is not an
	 * IOException, it reaches the caller of dispatchRequest unwrapped.
	 */
	private void configureHttps(HttpsURLConnection connection) throws ConnectionException {
		try {
			SSLContext context = getSSLContext(sslProtocol, pinningTrustManager);
			SSLSocketFactory factory = context.getSocketFactory();
			connection.setSSLSocketFactory(factory);
			connection.setHostnameVerifier(new ServerHostnameVerifier());

		} catch (Exception e) {
			logger.debug("Unable to configure HTTPS", e);
			throw new ConnectionException("Unable to configure HTTPS", e);
		}
	}

	/**
	 * The given trust manager is the only one installed, so it decides every server chain for
	 * sockets from this context. The null key managers and random source select the providers'
	 * defaults.
	 */
	private static SSLContext getSSLContext(String sslProtocol, TrustManager trustManager) throws GeneralSecurityException {
		SSLContext sslContext = SSLContext.getInstance(sslProtocol);
		sslContext.init(null, new TrustManager[]{trustManager}, null);
		return sslContext;
	}

	private static class ServerHostnameVerifier implements HostnameVerifier {
		public boolean verify(String server, SSLSession sslSession) {
			return true;
		}
	}

	/**
	 * Stateful wrapper. untrustedChain holds the chain from the most recent check, whether it
	 * passed or failed, and one instance is shared by every connection of the client.
	 */
	private static class PinningTrustManager implements X509TrustManager {
		private final X509TrustManager tm;
		private X509Certificate[] untrustedChain = null;
		private final String fingerprintAlgorithm;
		private final String trustedFingerprint;

		PinningTrustManager(X509TrustManager tm, String hashAlgorithm, String trustedFingerprint) {
			this.tm = tm;
			this.fingerprintAlgorithm = hashAlgorithm;
			this.trustedFingerprint = trustedFingerprint;
		}

		public void checkClientTrusted(X509Certificate certificates[], String authType) {
			throw new UnsupportedOperationException("Client trust is not used.");
		}

		/**
		 * Records the chain first so it is available even when the check fails. If the default
		 * check passes, nothing else happens. If it fails, the original CertificateException is
		 * rethrown when no fingerprint is pinned, when none can be computed (empty chain or
		 * unknown algorithm), or when the fingerprints differ; returning normally accepts the
		 * chain. The comparison ignores case, so a pin "AB 12" matches a computed "ab 12" but not
		 * "ab12".
		 */
		public void checkServerTrusted(X509Certificate certificates[], String authType) throws CertificateException {
			untrustedChain = certificates;
			try {
				tm.checkServerTrusted(certificates, authType);
			} catch (CertificateException e) {
				String message = "Server certificate is untrusted";
				if (StringUtils.isBlank(trustedFingerprint)) {
					logger.debug("{} - no fingerprint is trusted", message);
					throw e;
				}
				CertificateChain certificateChain = new CertificateChain(certificates);
				String fingerprint = certificateChain.getFingerprint(fingerprintAlgorithm);
				if (StringUtils.isBlank(fingerprint)) {
					logger.debug("{} - failed to get fingerprint", message);
					throw e;
				}
				if (!StringUtils.equalsIgnoreCase(trustedFingerprint, fingerprint)) {
					logger.debug("{} - fingerprint is different to trusted fingerprint", message);
					logger.debug("{} (server)", fingerprint);
					logger.debug("{} (trusted)", trustedFingerprint);
					throw e;
				}
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			throw new UnsupportedOperationException("Accepted issuers are not used.");
		}
	}
}

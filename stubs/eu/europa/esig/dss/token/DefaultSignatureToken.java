/*
 * Stand-in: a working replacement for the DefaultSignatureToken that KeyStoreFactory uses and that
 * DSS 5.11.1 does not hold. It reads the JVM's default key store as the standard
 * javax.net.ssl.keyStore, javax.net.ssl.keyStorePassword and javax.net.ssl.keyStoreType system
 * properties name it.
 */
package eu.europa.esig.dss.token;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * The JVM's default key store; with no key store named it holds no keys.
 */
public class DefaultSignatureToken extends AbstractKeyStoreTokenConnection {

	protected KeyStore keyStore;

	protected KeyStore.PasswordProtection password;

	public DefaultSignatureToken() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		String path = System.getProperty("javax.net.ssl.keyStore");
		password = new KeyStore.PasswordProtection(System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray());
		keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
		if (path == null) {
			keyStore.load(null, null);
		} else {
			try (InputStream in = new FileInputStream(path)) {
				keyStore.load(in, password.getPassword());
			}
		}
	}

	@Override
	protected KeyStore getKeyStore() {
		return keyStore;
	}

	@Override
	protected KeyStore.PasswordProtection getKeyProtectionParameter() {
		return password;
	}

	@Override
	public void close() {
		// Nothing is held open
	}

}

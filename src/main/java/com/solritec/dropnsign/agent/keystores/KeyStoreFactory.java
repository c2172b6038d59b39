/*
 * Collects signing tokens for the agent. The operating system's own store comes first: MSCAPI on
 * Windows, the Apple store on macOS, and DSS's DefaultSignatureToken elsewhere. After it come the
 * PKCS#11 tokens listed in library files bundled as classpath resources. getKeyStores is the entry
 * point and keeps that order.
 */
package com.solritec.dropnsign.agent.keystores;

import eu.europa.esig.dss.token.DefaultSignatureToken;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.token.AppleSignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

public class KeyStoreFactory {
	
	protected final static String libsWin32 = "/resources/libs/librariesWin32.txt";
	protected final static String libsWin64 = "/resources/libs/librariesWin64.txt";
	protected final static String libsMac = "/resources/libs/librariesMac.txt";
	
	protected static SignatureTokenConnection getSystemSignatureTokenConnection() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		switch(SupportedOperatingSystem.getCurrentOperatingSystem()) {
		case windows: return new MSCAPISignatureToken();
		case mac:     return new AppleSignatureToken();
		default:      return new DefaultSignatureToken();
		}
	}
	
	protected static List<SignatureTokenConnection> getPKCS11KeyStores() {
		String[] files;
		// sun.arch.data.model gives the JVM's bitness, which picks the 32-bit or 64-bit Windows
		// list.
		if("32".equals(System.getProperty("sun.arch.data.model"))) {
			// The Mac list is read on every operating system. An entry whose driver file is absent
			// is skipped, because LibraryPKCS11.getKeyStore returns null for it.
			files = new String[] {libsMac, libsWin32};
		} else {
			files = new String[] {libsMac, libsWin64};
		}
		List<SignatureTokenConnection> tokenConnections = new LinkedList<SignatureTokenConnection>();
		for(String file : files) {
			// The resource must exist: getResourceAsStream gives null for a missing one, and
			// building a Scanner on null throws.
			tokenConnections.addAll(new Pkcs11SignatureTokenList(KeyStoreFactory.class.getResourceAsStream(file)).getLibraries());
		}
		return tokenConnections;
	}
	
	public static List<SignatureTokenConnection> getKeyStores() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		List<SignatureTokenConnection> tokenConnections = new LinkedList<SignatureTokenConnection>();
		tokenConnections.add(getSystemSignatureTokenConnection());
		tokenConnections.addAll(getPKCS11KeyStores());
		return tokenConnections;
	}
	
}

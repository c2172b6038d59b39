/*
 * Looks up one attribute, such as "cn", in a certificate's subject or issuer distinguished name.
 * The key-entry overloads unwrap the X509Certificate, the certificate overloads take its DN
 * string, and getInfo parses that string with Properties.
 */
package com.solritec.dropnsign.agent.util;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.security.cert.X509Certificate;

/**
 * Class with utility methods to read fields from the subject and issuer
 * names of certificates
*/
public class CertificateUtils {

	public static String getSubjectInfo(DSSPrivateKeyEntry prvKey, String key) {
		return getSubjectInfo(prvKey.getCertificate().getCertificate(), key);
	}
	
	public static String getIssuerInfo(DSSPrivateKeyEntry prvKey, String key) {
		return getIssuerInfo(prvKey.getCertificate().getCertificate(), key);
	}

	public static String getSubjectInfo(X509Certificate cert, String key) {
		return getInfo(cert.getSubjectDN().getName(), key);
	}
	
	public static String getIssuerInfo(X509Certificate cert, String key) {
		return getInfo(cert.getIssuerDN().getName(), key);
	}

	protected static String getInfo(String stringInfo, String key) {
		// A parsing exception yields null, the same result as a key that is absent from the name.
		try {
			Properties subjectProperties = new Properties(stringInfo);
			return subjectProperties.get(key);
		} catch (Exception e) {
			return null;
		}
	}	
	

}

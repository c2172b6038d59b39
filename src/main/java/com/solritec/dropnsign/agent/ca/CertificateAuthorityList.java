/*
 * Holds a list of certificate authorities, each known only by its public key, and checks whether a
 * signing entry's certificate chain leads to one of them. The list is either filled from a JSON
 * array of objects carrying a Base64 "publicKey" or left empty for subclasses to fill.
 * getAuthority walks the entry's certificate and then its chain, stopping at the first link that
 * fails signature verification. For each token reached, it tests every listed authority in list
 * order.
 */
package com.solritec.dropnsign.agent.ca;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.model.x509.CertificateToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.crypto.CryptoException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateAuthorityList {
	
	/**
	 * One trusted authority, identified by its public key alone. No certificate, name or validity
	 * period is kept.
	 */
	public static class CertificateAuthority {
		
		protected PublicKey publicKey;
		
		protected CertificateAuthority(JSONObject source) throws CertificateException, KeyStoreException, InvalidKeySpecException, NoSuchAlgorithmException, SQLException, IOException, CryptoException, JSONException{
			// A missing or non-string "publicKey" member makes getString throw JSONException
			// before any key is parsed.
			this(source.getString("publicKey")); // Base64
		}
		
		protected CertificateAuthority(String publicKeyBase64) throws SQLException, CertificateException, IOException, KeyStoreException, CryptoException, InvalidKeySpecException, NoSuchAlgorithmException{
			// The Base64 text decodes to an X.509 SubjectPublicKeyInfo and is parsed as RSA only.
			// A key of another algorithm or malformed bytes throws InvalidKeySpecException, and
			// bad Base64 throws IllegalArgumentException.
			this.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
		}

		/**
		 * The authority of a CA certificate: its public key.
		 */
		public CertificateAuthority(Certificate certificate) {
			this.publicKey = certificate.getPublicKey();
		}

		public PublicKey getPublicKey() {
			return publicKey;
		}
	}

	protected List<CertificateAuthority> list;
	protected Date lastUpdate;
	
	/**
	 * An empty list, for the subclasses to fill.
	 */
	protected CertificateAuthorityList() {
		
		super();
		
		list = new LinkedList<CertificateAuthority>();
		// Records the construction time. Nothing in this class changes it later.
		lastUpdate = new Date();
	}
	
	public CertificateAuthorityList(JSONArray source) throws CertificateException, KeyStoreException, InvalidKeySpecException, NoSuchAlgorithmException, SQLException, IOException, CryptoException, JSONException {
		
		this();
		
		// Array order is kept, and getAuthority returns the first authority that matches in this
		// order.
		for(int i=0; i<source.length(); i++) {
			list.add(new CertificateAuthority(source.getJSONObject(i)));
		}
	}

	public List<CertificateAuthority> getList() {
		return list;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}
	
	/**
	 * Reads a certificate given as the Base64 of its DER encoding.
	 */
	public static Certificate readCertificate(String certificateBase64) throws IOException {
		try {
			return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificateBase64)));
		} catch (CertificateException e) {
			throw new IOException(e);
		}
	}
	
	public boolean authenticateCertificate(DSSPrivateKeyEntry entry) {
		// True when getAuthority finds any matching authority for the entry's certificate or the
		// valid part of its chain.
		return getAuthority(entry) != null;
	}
	
	/**
	 * @return The first listed authority that signed the entry's certificate or one of its chain,
	 *         or null when there is none
	 */
	public CertificateAuthority getAuthority(DSSPrivateKeyEntry entry) {
		
		// The entry's own certificate goes first, followed by its chain, so the walk runs from the
		// signing certificate upward.
		List<CertificateToken> tokens = new LinkedList<CertificateToken>();
		tokens.add(entry.getCertificate());
		for(CertificateToken certificateToken : entry.getCertificateChain())
			tokens.add(certificateToken);
		
		CertificateToken previous = null;
		for(CertificateToken token : tokens)
		{
			final Certificate certificate = token.getCertificate();
			byte[] bytesCertificate = token.getEncoded();
			
			if (previous != null) {
				// A token byte-identical to the one just checked is skipped without becoming the
				// new previous. This covers a chain that repeats the entry's certificate at its
				// head.
				if (Arrays.equals(bytesCertificate, previous.getEncoded())) {
					continue;
				}
				try {
					// Each link must be signed by the next token's key. On the first failure the
					// walk stops, and tokens further up are never compared with the authorities.
					previous.getCertificate().verify(certificate.getPublicKey());
				}
				catch(Exception e) {
					break;
				}
			}
			previous = token;
			
			for(CertificateAuthority authority : list){
								
				// Compares the certificate's DER bytes with the key's encoded bytes. This succeeds
				// only when the two byte arrays are identical.
				if (Arrays.equals(bytesCertificate,authority.getPublicKey().getEncoded())) {
					return authority;
				}
				
				try {
					// verify throws when the certificate was not signed by this key, and any
					// exception moves on to the next authority.
					certificate.verify(authority.getPublicKey());
					return authority;
				}
				catch(Exception e) {
					continue;
				}
			}
		}
        return null;
	}
}

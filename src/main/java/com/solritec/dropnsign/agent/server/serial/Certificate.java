/*
 * Captures, in one pass over a signing key entry, the certificate facts the web API shows:
 * identifiers, names, expiry, several trust flags and the DER bytes. It then serializes them to
 * JSON. The constructor computes every field once, so the object is a snapshot, and later changes
 * to the LOTL or CA lists held by DropNSignManager do not update it.
 */
package com.solritec.dropnsign.agent.server.serial;

import com.solritec.dropnsign.agent.ca.CertificateAuthorityList;
import com.solritec.dropnsign.agent.lotl.LOTLCertificateList;
import com.solritec.dropnsign.agent.manager.DropNSignManager;
import com.solritec.dropnsign.agent.modula.ModulaCertificate;
import com.solritec.dropnsign.agent.util.CertificateUtils;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.io.FileNotFoundException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class Certificate {

	protected String id;

	protected String subjectCN;

	protected String issuerCN;

	protected Date expiration;

	protected boolean valid;

	protected boolean validLOTL;

	protected boolean validModula;
	
	protected boolean validCAList;

	protected String subjectMail;

	protected byte[] encoded;

	/**
	 * @param entry
	 */
	public Certificate(final DSSPrivateKeyEntry entry) throws CertificateException, FileNotFoundException {

		id = entry.getCertificate().getDSSIdAsString();
		subjectCN = CertificateUtils.getSubjectInfo(entry, "CN");
		issuerCN = CertificateUtils.getIssuerInfo(entry, "CN");
		expiration = entry.getCertificate().getCertificate().getNotAfter();
		// All three conditions must hold, so a certificate that has not expired but is self-signed
		// still gets false.
		valid = entry.getCertificate().isValidOn(new Date()) &&
				!entry.getCertificate().getNotAfter().before(new Date()) &&
				!entry.getCertificate().isSelfSigned();
		// Each trust-list check is optional: when the manager has no list, or the check throws,
		// the flag keeps its default false and construction continues.
		try {
			LOTLCertificateList lotlCertificateList = DropNSignManager.getManager().getLOTLCertificateList();
			if (lotlCertificateList != null) {
				validLOTL = lotlCertificateList.authenticateCertificate(entry);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			CertificateAuthorityList certificateAuthorityList = DropNSignManager.getManager().getCertificateAuthorityList();
			if (certificateAuthorityList != null) {
				validCAList = certificateAuthorityList.authenticateCertificate(entry);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		validModula = ModulaCertificate.isModulaCertificate(entry);
		subjectMail = CertificateUtils.getSubjectInfo(entry, "EMAILADDRESS");
		// The DER bytes kept here are written as hex by toJSONObject.
		encoded = entry.getCertificate().getCertificate().getEncoded();
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the subjectCN
	 */
	public String getSubjectCN() {
		return subjectCN;
	}

	/**
	 * @return the issuerCN
	 */
	public String getIssuerCN() {
		return issuerCN;
	}

	/**
	 * @return the expiration
	 */
	public Date getExpiration() {
		return expiration;
	}

	/**
	 * @return the valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * @return the subjectMail
	 */
	public String getSubjectMail() {
		return subjectMail;
	}

	/**
	 * @return the validLOTL
	 */
	public boolean isValidLOTL() {
		return validLOTL;
	}

	/**
	 * @return the validModula
	 */
	public boolean isValidModula() {
		return validModula;
	}
	
	/**
	 * @return the validCAList
	 */
	public boolean isValidCAList() {
		return validCAList;
	}

	/**
	 * @return the encoded
	 */
	public byte[] getEncoded() {
		return encoded;
	}

	public JSONObject toJSONObject() throws JSONException {

		// expiration is formatted with the default locale and time zone as day/month/four-digit
		// year, a literal "à", then 24-hour time. encoded becomes lowercase hex with two
		// characters per byte, so a 1200-byte certificate gives 2400 characters.
		return new JSONObject().put("id", id).put("subjectCN", subjectCN).put("issuerCN", issuerCN)
				.put("expiration", new SimpleDateFormat("dd/MM/yyyy à HH:mm:ss").format(expiration))
				.put("valid", valid).put("validLOTL", validLOTL)
				.put("subjectMail", subjectMail)
				.put("validModula", validModula)
				.put("validCAList", validCAList)
				.put("encoded", Hex.encodeHexString(encoded));

	}

}

package com.solritec.dropnsign.agent.modula;

import com.solritec.dropnsign.agent.util.CertificateUtils;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

/**
 * Recognises the certificates issued by Modula.
 */
public class ModulaCertificate {

	protected static final String MODULA = "modula";

	/**
	 * @return true when the issuer's O or CN contains "Modula", in any case
	 */
	public static boolean isModulaCertificate(DSSPrivateKeyEntry entry) {
		return isModula(CertificateUtils.getIssuerInfo(entry, "O")) || isModula(CertificateUtils.getIssuerInfo(entry, "CN"));
	}

	protected static boolean isModula(String value) {
		return value != null && value.toLowerCase().contains(MODULA);
	}

}

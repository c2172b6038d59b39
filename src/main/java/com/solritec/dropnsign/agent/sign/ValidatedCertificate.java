package com.solritec.dropnsign.agent.sign;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

/**
 * A signing key with the token that holds it and, when it was checked against the EU trusted
 * list, the entry of that list that issued it.
 */
public class ValidatedCertificate {

	protected DSSPrivateKeyEntry privateKey;

	protected SignatureTokenConnection tokenConnection;

	/** null when the key was not checked or no entry of the list issued it */
	protected EUTrustedList.Entry certificateEUTrustedList;

	public ValidatedCertificate(DSSPrivateKeyEntry privateKey, SignatureTokenConnection tokenConnection) {
		this(privateKey, tokenConnection, null);
	}

	public ValidatedCertificate(DSSPrivateKeyEntry privateKey, SignatureTokenConnection tokenConnection, EUTrustedList euTrustedList) {
		this.privateKey = privateKey;
		this.tokenConnection = tokenConnection;
		this.certificateEUTrustedList = euTrustedList != null ? euTrustedList.getEntry(privateKey) : null;
	}

	public DSSPrivateKeyEntry getPrivateKey() {
		return privateKey;
	}

	public SignatureTokenConnection getTokenConnection() {
		return tokenConnection;
	}

	public EUTrustedList.Entry getCertificateEUTrustedList() {
		return certificateEUTrustedList;
	}

}

/*
 * Produces a CAdES-BASELINE-B enveloping signature over any file: the constructor copies the bytes
 * to a temporary file through FileSigner.createTempFile, and sign() sets the level and delegates
 * to signEnveloping.
 */
package com.solritec.dropnsign.agent.sign;

import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.io.IOException;

/**
 * Signs a file of any kind in CAdES-BASELINE-B, enveloping.
 */
public class FileSignerCades extends FileSigner {

	public FileSignerCades(byte[] fileBytes, ValidatedCertificate validatedCertificate) throws IOException {
		super(createTempFile(fileBytes), validatedCertificate);
	}

	@Override
	public DSSDocument sign() {
		CAdESSignatureParameters parameters = new CAdESSignatureParameters();
		// The level must be set before signEnveloping, which fills in only packaging, certificates
		// and digest.
		parameters.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
		return signEnveloping(new CAdESService(new CommonCertificateVerifier()), parameters);
	}

}

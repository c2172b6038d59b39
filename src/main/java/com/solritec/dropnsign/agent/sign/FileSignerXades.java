/*
 * Produces a XAdES-BASELINE-B enveloping signature over any file: the constructor copies the bytes
 * to a temporary file through FileSigner.createTempFile, and sign() sets the level and delegates
 * to signEnveloping.
 */
package com.solritec.dropnsign.agent.sign;

import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.IOException;

/**
 * Signs a file of any kind in XAdES-BASELINE-B, enveloping.
 */
public class FileSignerXades extends FileSigner {

	public FileSignerXades(byte[] fileBytes, ValidatedCertificate validatedCertificate) throws IOException {
		super(createTempFile(fileBytes), validatedCertificate);
	}

	@Override
	public DSSDocument sign() {
		XAdESSignatureParameters parameters = new XAdESSignatureParameters();
		// The level must be set before signEnveloping, which fills in only packaging, certificates
		// and digest.
		parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
		return signEnveloping(new XAdESService(new CommonCertificateVerifier()), parameters);
	}

}

/*
 * Base of file signers such as FileSignerCades: a subclass copies the uploaded bytes with
 * createTempFile, picks a signature level in sign(), then calls signEnveloping, which fills the
 * parameters from the validated certificate's key and lets its token connection produce the
 * signature value.
 */
package com.solritec.dropnsign.agent.sign;

import eu.europa.esig.dss.AbstractSignatureParameters;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.signature.DocumentSignatureService;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;

import org.apache.commons.io.FileUtils;

/**
 * Signs one file with a validated certificate.
 */
public abstract class FileSigner {

	protected File file;

	protected ValidatedCertificate validatedCertificate;

	public FileSigner(File file, ValidatedCertificate validatedCertificate) {
		this.file = file;
		this.validatedCertificate = validatedCertificate;
	}

	/**
	 * Writes the bytes to a new temporary file, removed when the JVM exits.
	 */
	public static File createTempFile(byte[] fileBytes) throws IOException {
		// With a null suffix File.createTempFile uses ".tmp", giving names like dsa<digits>.tmp in
		// the default temporary directory.
		File tempFile = File.createTempFile("dsa", null);
		// Registered before the write, so the file is scheduled for removal even if writing
		// throws.
		tempFile.deleteOnExit();
		FileUtils.writeByteArrayToFile(tempFile, fileBytes);
		return tempFile;
	}

	public abstract DSSDocument sign() throws IOException, KeyStoreException;

	/**
	 * Signs the file enveloping, SHA-256, at the level the parameters already hold.
	 */
	protected <P extends AbstractSignatureParameters<?>> DSSDocument signEnveloping(DocumentSignatureService<P, ?> service, P parameters) {
		DSSPrivateKeyEntry privateKey = validatedCertificate.getPrivateKey();
		// Enveloping puts the file's content inside the signature, so the returned document
		// carries both.
		parameters.setSignaturePackaging(SignaturePackaging.ENVELOPING);
		parameters.setSigningCertificate(privateKey.getCertificate());
		parameters.setCertificateChain(privateKey.getCertificateChain());
		parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
		DSSDocument toSignDocument = new FileDocument(file);
		// Step one of three: the service builds the bytes to be signed from the document and
		// parameters; the token then signs them with the private key, and signDocument joins that
		// value to the document.
		ToBeSigned dataToSign = service.getDataToSign(toSignDocument, parameters);
		// The digest is read back from the parameters so the token hashes with SHA-256, the same
		// algorithm getDataToSign used.
		SignatureValue signatureValue = validatedCertificate.getTokenConnection().sign(dataToSign, parameters.getDigestAlgorithm(), privateKey);
		return service.signDocument(toSignDocument, parameters, signatureValue);
	}

}

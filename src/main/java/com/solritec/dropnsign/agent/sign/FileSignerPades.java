package com.solritec.dropnsign.agent.sign;

import com.solritec.dropnsign.agent.graphics.CustomSeal;
import com.solritec.dropnsign.agent.graphics.Length;
import com.solritec.dropnsign.agent.graphics.Seal;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.EncryptionAlgorithm;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;

import org.apache.commons.io.FileUtils;

/**
 * This class is responsible of the PAdES signing process and creating
 * visible signatures, also defined as "seals"
*/
public class FileSignerPades extends FileSigner {

	/**
	 * This is null when built without a position, and the signature is then invisible.
	 */
	protected SignaturePosition signaturePosition;
	protected int dpi = 300;
	protected float resolution = 10.0f;
	
	public FileSignerPades(File file, ValidatedCertificate validatedCertificate, SignaturePosition signaturePosition) {
		super(file, validatedCertificate);
		this.signaturePosition = signaturePosition;
	}

	public FileSignerPades(byte[] fileBytes, ValidatedCertificate validatedCertificate, SignaturePosition signaturePosition) throws IOException {
		this(createTempFile(fileBytes), validatedCertificate, signaturePosition);
	}

	public FileSignerPades(File file, ValidatedCertificate validatedCertificate) {
		super(file, validatedCertificate);
	}
	
	public FileSignerPades(byte[] fileBytes, ValidatedCertificate validatedCertificate) throws IOException {
		// A null position makes the signature invisible.
		this(createTempFile(fileBytes), validatedCertificate, null);
	}
	
	
	@Override
	public DSSDocument sign() throws IOException, KeyStoreException {
		return sign(file);
	}
	
	public DSSDocument sign(File file) throws IOException, KeyStoreException {
		DSSPrivateKeyEntry privateKey = this.validatedCertificate.getPrivateKey();
		SignatureTokenConnection signatureTokenConnection = this.validatedCertificate.getTokenConnection();
		// Preparing parameters for the PAdES signature
		DSSDocument toSignDocument = new FileDocument(file);

		PAdESSignatureParameters parameters = new PAdESSignatureParameters();
		
		// We choose the signature level. We use a basic signature.
		parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
		
		// Signature packaging must be "ENVELOPED" for PAdES.
		parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
		parameters.setSigningCertificate(privateKey.getCertificate());
		parameters.setCertificateChain(privateKey.getCertificateChain());
		parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
		// The token's private key must be an RSA key for this setting.
		parameters.setEncryptionAlgorithm(EncryptionAlgorithm.RSA);
		// By default the signature is INVISIBLE
		if (signaturePosition != null && signaturePosition.isValid()) {
			// We set the signature image

			// Create the visible seal image
			SealAbsoluteArea sealArea = new SealAbsoluteArea(file, signaturePosition.getX(), signaturePosition.getY(), signaturePosition.getWidth(), signaturePosition.getHeight(), signaturePosition.getPageNumber());
			
			// Create a temporary file to store the seal.
			File tempSeal = File.createTempFile("seal_", ".png");
			
			// Create the CustomSeal with the absolute size of the defined area
			Seal seal = new CustomSeal(new Length(resolution * (sealArea.getX2() - sealArea.getX1())), new Length(resolution * (sealArea.getY2() - sealArea.getY1())), privateKey, this.validatedCertificate.getCertificateEUTrustedList());
			seal.save(tempSeal);
			
			SignatureImageParametersExt imageParameters = new SignatureImageParametersExt();
			
			// Set the image position and size in page coordinates
			imageParameters.setxAxis(sealArea.getX1());
 			imageParameters.setyAxis(sealArea.getY1());
			// Width and height are absolute page units. The extended PDFBox service applies them
			// instead of the image's own size.
			imageParameters.setWidth(sealArea.getX2() - sealArea.getX1());
			imageParameters.setHeight(sealArea.getY2() - sealArea.getY1());
			// This is the same 1-based page number as the seal area, turned into PDFBox's 0-based
			// index later.
			imageParameters.setPage(signaturePosition.getPageNumber());
			
			// Set the image, read into memory so that the seal file is removed at once
			DSSDocument image = new InMemoryDocument(FileUtils.readFileToByteArray(tempSeal), tempSeal.getName());
			tempSeal.delete();
			imageParameters.setImage(image);
			
			// Set the DPI of the seal image
			imageParameters.setDpi(dpi);
			
			// Pass the image parameters to the PAdES parameters
			parameters.setImageParameters(imageParameters);
		}
		// Create a PAdES service to sign
		CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();
		// The parameters must not change between getDataToSign and signDocument, since the
		// signature value covers the data built from them.
		PAdESService service = new PAdESService(commonCertificateVerifier);
		// The extended factory gives the seal the absolute width and height of its area.
		service.setPdfObjFactory(new PdfBoxObjectFactoryExt());

		// Calculate the document digest to sign
		ToBeSigned dataToSign = service.getDataToSign(toSignDocument, parameters);

		// Sign the document
		DigestAlgorithm digestAlgorithm = parameters.getDigestAlgorithm();
		// The digest algorithm must be the one set in the parameters, because getDataToSign
		// prepared the data for it; a different one gives a signature value that won't verify.
		SignatureValue signatureValue = signatureTokenConnection.sign(dataToSign, digestAlgorithm, privateKey);

		// We invoke the PAdES service to sign the document with the calculated value 
		DSSDocument signedDocument = service.signDocument(toSignDocument, parameters, signatureValue);
		return signedDocument;
	}

	public float getResolution() {
		return resolution;
	}

	/**
	 * Returns this for chaining. Because the return type is FileSigner, later chained calls see
	 * only FileSigner methods.
	 */
	public FileSigner setResolution(float resolution) {
		this.resolution = resolution;
		return this;
	}
	
	public int getDPI() {
		return dpi;
	}
	
	public FileSigner setDPI(int dpi) {
		this.dpi = dpi;
		return this;
	}
	
	
}

package com.solritec.dropnsign.agent.certificates;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates the key pair and the self-signed certificate of the local HTTPS server.
 */
public class PKIManager {

	protected static final int KEY_SIZE = 2048;

	protected static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/**
	 * @return A new RSA key pair
	 */
	public KeyPair createKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(KEY_SIZE);
		return generator.generateKeyPair();
	}

	/**
	 * The certificate carries the key usages that KeyStoreManager.checkKeyUsages expects: digital
	 * signature, key encipherment and key agreement.
	 * @param dn  The distinguished name of both the subject and the issuer
	 */
	public X509Certificate generateSelfSignedCertificate(PrivateKey privateKey, PublicKey publicKey, Date notBefore, Date notAfter, String dn)
			throws OperatorCreationException, CertificateException, CertIOException {
		X500Name name = new X500Name(dn);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()), notBefore, notAfter, name, publicKey);
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyAgreement));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(privateKey)));
	}

}

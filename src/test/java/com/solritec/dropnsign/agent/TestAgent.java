/*
 * Starts one shared agent for every test class in the JVM and gives them HTTP helpers. start()
 * builds a test CA and a user key, stores the key with its chain in a PKCS#12 file, and points the
 * JSSE key-store properties at it. It also holds a port open before the manager is obtained, so
 * the agent binds to other ports. The helpers then reach the agent's HTTP port: call, get,
 * postForm and postMultipart send requests; validate checks returned signatures with DSS; pdf
 * makes blank input documents. start() must run before any helper that uses manager.
 */
package com.solritec.dropnsign.agent;

import com.solritec.dropnsign.agent.certificates.PKIManager;
import com.solritec.dropnsign.agent.manager.DropNSignManager;

import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Starts one agent for all the tests, as its README does, with a PKCS#12 key store that holds a
 * key issued by a test CA; port 50000 is held, so the agent takes the next pair. Calls its API.
 */
public class TestAgent {

	public static final String CA_NAME = "CN=Test CA, O=Modula Tests";

	/**
	 * The keys and certificates are kept so that tests can build chains, CA lists and trusted
	 * lists from the same material the agent sees.
	 */
	public static KeyPair caKeys;
	public static X509Certificate caCertificate;
	public static KeyPair userKeys;
	public static X509Certificate userCertificate;
	/**
	 * Kept in a static field so the socket stays bound, and the port stays taken, for the whole
	 * run.
	 */
	public static ServerSocket takenPort;
	protected static DropNSignManager manager;

	public static synchronized DropNSignManager start() throws Exception {
		// The null check under the class lock makes the setup run once, however many test classes
		// call start().
		if (manager == null) {
			caKeys = new PKIManager().createKeyPair();
			// Subject and issuer are the same name and the CA key signs its own public key, so
			// this certificate is self-signed.
			caCertificate = issue(CA_NAME, caKeys.getPublic(), CA_NAME, caKeys.getPrivate());
			userKeys = new PKIManager().createKeyPair();
			userCertificate = issue("CN=Jean Test, EMAILADDRESS=jean@example.org", userKeys.getPublic(), CA_NAME, caKeys.getPrivate());
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(null, null);
			// The chain runs from the user certificate to the CA certificate, in that order.
			keyStore.setKeyEntry("user", userKeys.getPrivate(), "secret".toCharArray(), new Certificate[] { userCertificate, caCertificate });
			File file = File.createTempFile("keystore", ".p12");
			try (OutputStream out = new FileOutputStream(file)) {
				keyStore.store(out, "secret".toCharArray());
			}
			// The properties are set before the manager is obtained, so they are already in place
			// when the agent starts.
			System.setProperty("javax.net.ssl.keyStore", file.getPath());
			System.setProperty("javax.net.ssl.keyStorePassword", "secret");
			System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
			takenPort = new ServerSocket(50000);
			manager = DropNSignManager.getManager();
		}
		return manager;
	}

	public static X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey issuerKey) throws Exception {
		long now = System.currentTimeMillis();
		// The serial comes from System.nanoTime(), so certificates issued one after another in a
		// run get different serials. The validity runs from 60000 ms (one minute) before now to
		// 86400000 ms (one day) after. SHA256withRSA needs an RSA issuer key.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
				new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), key).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	public static String idCertificate() {
		// The DSS id of the user certificate. Tests compare it with the "id" field of
		// /getCertificates and with the signing certificate of validated documents.
		return new CertificateToken(userCertificate).getDSSIdAsString();
	}

	/**
	 * A GET, or a POST when there is a body. An error status throws IOException.
	 */
	public static byte[] call(String path, String contentType, byte[] body) throws IOException {
		// Reads the port from the manager, so start() must have run first.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + manager.getServer().getHttpPort() + path).openConnection();
		if (body != null) {
			// Enabling output turns the request into a POST. postForm with no fields still sends
			// an empty POST, because its body is never null.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.getOutputStream().write(body);
		}
		// HttpURLConnection throws IOException from getInputStream when the status is 400 or
		// above. This is how tests detect error answers.
		return IOUtils.toByteArray(connection.getInputStream());
	}

	public static String get(String path) throws IOException {
		return new String(call(path, null, null), StandardCharsets.UTF_8);
	}

	/**
	 * @param fields  Names and values: a String is a form field, a byte[] a file
	 */
	public static byte[] postMultipart(String path, Object... fields) throws IOException {
		String boundary = "boundary" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fields come in name and value pairs, so an odd count fails on the missing value. For
		// example, ("file", bytes, "idCertificate", id) writes two parts.
		for (int i = 0; i < fields.length; i += 2) {
			boolean file = fields[i + 1] instanceof byte[];
			// A filename is added only to byte[] values, so the server reads those parts as
			// uploaded files.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"" + (file ? "; filename=\"f\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(file ? (byte[]) fields[i + 1] : ((String) fields[i + 1]).getBytes(StandardCharsets.UTF_8));
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter is the boundary with a trailing "--".
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return call(path, "multipart/form-data; boundary=" + boundary, out.toByteArray());
	}

	public static String postForm(String path, String... fields) throws IOException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Only values are URL-encoded. Names are written as given, so they must need no
			// encoding.
			body.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return new String(call(path, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/**
	 * @return The first signature of the document, as DSS validates it
	 */
	public static SignatureWrapper validate(byte[] document) {
		SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new InMemoryDocument(document));
		validator.setCertificateVerifier(new CommonCertificateVerifier());
		// CommonCertificateVerifier is used with no trusted sources. Only the first signature is
		// returned, and a document without one fails on get(0).
		return validator.validateDocument().getDiagnosticData().getSignatures().get(0);
	}

	public static byte[] pdf(int pages) throws IOException {
		try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (int i = 0; i < pages; i++) {
				// Every page is a blank A4 page, and 0 pages gives a document with no pages.
				document.addPage(new PDPage(PDRectangle.A4));
			}
			document.save(out);
			return out.toByteArray();
		}
	}

}

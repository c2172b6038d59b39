/*
 * Covers certificates and tokens. It checks how the agent lists its certificates and sets their
 * trust flags before and after CA lists and trusted lists are uploaded. It checks how a
 * CertificateAuthorityList authenticates a key's chain from listed public keys. It checks that a
 * SoftHSM PKCS#11 token loads from a configuration and asks for its PIN in a dialog. The SoftHSM
 * test needs the library at SOFTHSM, the softhsm2-util tool and the SOFTHSM2_CONF variable.
 */
package com.solritec.dropnsign.agent.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritec.dropnsign.agent.TestAgent;
import com.solritec.dropnsign.agent.ca.CertificateAuthorityList;
import com.solritec.dropnsign.agent.certificates.PKIManager;
import com.solritec.dropnsign.agent.keystores.LibraryPKCS11;
import com.solritec.dropnsign.agent.keystores.Pkcs11SignatureTokenList;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class CertificatesTest {

	protected static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";

	@BeforeAll
	public static void start() throws Exception {
		TestAgent.start();
	}

	@Test
	public void listsTheCertificatesAndChecksThemAgainstTheUploadedLists() throws Exception {
		// "/getStores" answers a JSON array of store names.
		assertTrue(new JSONArray(TestAgent.get("/getStores")).toList().contains("DefaultSignatureToken"));
		JSONObject certificate = certificate();
		assertEquals("Jean Test", certificate.getString("subjectCN"));
		assertEquals("Test CA", certificate.getString("issuerCN"));
		assertEquals("jean@example.org", certificate.getString("subjectMail"));
		// The expiration date is formatted in the JVM's default time zone, in the same pattern the
		// agent uses.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy à HH:mm:ss").format(TestAgent.userCertificate.getNotAfter()), certificate.getString("expiration"));
		assertTrue(certificate.getBoolean("valid") && certificate.getBoolean("validModula"));
		// Before any upload, the key is valid but neither the CA list nor the trusted list vouches
		// for it.
		assertFalse(certificate.getBoolean("validCAList") || certificate.getBoolean("validLOTL"));

		// A CA list is a JSON array of objects, each holding the standard Base64 of an encoded
		// public key. The list is sent as a file in the "CAList" part.
		String caList = new JSONArray().put(new JSONObject().put("publicKey", base64(TestAgent.caKeys.getPublic().getEncoded()))).toString();
		assertEquals("ok", new JSONObject(new String(TestAgent.postMultipart("/updateCAList", "CAList", caList.getBytes()))).getString("status"));
		// The user certificate is signed by the listed CA key, so it is now flagged as valid for
		// the CA list.
		assertTrue(certificate().getBoolean("validCAList"));
		JSONObject lastUpdate = new JSONObject(TestAgent.get("/lastUpdateCAList"));
		assertTrue(lastUpdate.getBoolean("hasCAList"));
		// A list that is not an array of keys keeps the old one
		assertEquals("error", new JSONObject(new String(TestAgent.postMultipart("/updateCAList", "CAList", "[{\"publicKey\":\"x\"}]".getBytes()))).getString("status"));
		// The rejected upload left the update time as it was.
		assertEquals(lastUpdate.getLong("lastUpdate"), new JSONObject(TestAgent.get("/lastUpdateCAList")).getLong("lastUpdate"));

		assertFalse(new JSONObject(TestAgent.get("/lastUpdateLOTL")).getBoolean("hasLOTL"));
		// This list holds Base64 DER certificates instead of keys. Listing the CA certificate lets
		// it vouch for the user certificate.
		String lotl = new JSONArray().put(new JSONObject().put("certificate", base64(TestAgent.caCertificate.getEncoded()))).toString();
		assertEquals("ok", new JSONObject(new String(TestAgent.postMultipart("/updateLOTL", "LOTL", lotl.getBytes()))).getString("status"));
		assertTrue(certificate().getBoolean("validLOTL"));
		assertTrue(new JSONObject(TestAgent.get("/lastUpdateLOTL")).getLong("lastUpdate") > 0);
	}

	@Test
	public void authenticatesAChainUpToItsFirstBrokenLink() throws Exception {
		KeyPair keys = TestAgent.userKeys;
		KeyPair otherKeys = new PKIManager().createKeyPair();
		CertificateAuthorityList list = new CertificateAuthorityList(new JSONArray().put(new JSONObject().put("publicKey", base64(TestAgent.caKeys.getPublic().getEncoded()))));
		X509Certificate intermediate = TestAgent.issue("CN=Intermediate", otherKeys.getPublic(), TestAgent.CA_NAME, TestAgent.caKeys.getPrivate());
		X509Certificate underIntermediate = TestAgent.issue("CN=Under", keys.getPublic(), "CN=Intermediate", otherKeys.getPrivate());
		X509Certificate unlisted = TestAgent.issue("CN=Unlisted", keys.getPublic(), "CN=Other", otherKeys.getPrivate());
		// The user certificate was issued directly with the listed CA key.
		assertTrue(list.authenticateCertificate(entry(keys, TestAgent.userCertificate)));
		// The leaf is signed by the intermediate, and the intermediate is signed by the listed CA.
		// Following each link up the chain reaches a listed key.
		assertTrue(list.authenticateCertificate(entry(keys, underIntermediate, intermediate)));
		// Signed by a key that is not in the list, with no further certificate in the chain.
		assertFalse(list.authenticateCertificate(entry(keys, unlisted)));
		// The listed CA's certificate follows one that it did not sign
		assertFalse(list.authenticateCertificate(entry(keys, unlisted, TestAgent.caCertificate)));
	}

	@Test
	public void loadsASoftHsmTokenAndAsksItsPin() throws Exception {
		// The token directory sits next to the SoftHSM configuration file and is wiped and
		// recreated. The configuration is then rewritten to point at it, so each run starts with
		// no tokens.
		File tokens = new File(new File(System.getenv("SOFTHSM2_CONF")).getParentFile(), "softhsm-tokens");
		FileUtils.deleteDirectory(tokens);
		tokens.mkdirs();
		FileUtils.writeStringToFile(new File(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens.getAbsolutePath() + "\n", "UTF-8");
		// Creates a token in a free slot and checks that the tool exits with status 0.
		assertEquals(0, new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "card", "--pin", "1234", "--so-pin", "1234").inheritIO().start().waitFor());
		String slot = new LibraryPKCS11("SoftHSM", SOFTHSM).getSlotListIndex();
		assertNotNull(slot);
		// Two entries separated by a blank line, after a comment line. The second entry's driver
		// file does not exist, and the size check below expects only the SoftHSM entry to be kept.
		String configuration = "# a card\nname=SoftHSM, driver=" + SOFTHSM + ", slotListIndex=" + slot + "\n\nname=Absent, driver=/nonexistent.so";
		List<Pkcs11SignatureToken> libraries = new Pkcs11SignatureTokenList(new ByteArrayInputStream(configuration.getBytes())).getLibraries();
		assertEquals(1, libraries.size());
		// getKeys() logs in and waits on the modal PIN dialog, so another thread has to answer it.
		new Thread(() -> answerPasswordDialog("1234")).start();
		// A wrong PIN would fail the login
		assertTrue(libraries.get(0).getKeys().isEmpty());
	}

	protected static void answerPasswordDialog(String password) {
		// Polls up to 100 times at 100 ms, about ten seconds. It returns without answering if no
		// dialog appears or if it is interrupted.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog) {
					// The dialog shown by JOptionPane.showConfirmDialog has the option pane as the
					// first component of its content pane. Its message is the password field.
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					// The Swing components are changed on the event thread. Setting the value to
					// OK closes the dialog, and showConfirmDialog then returns OK_OPTION.
					SwingUtilities.invokeLater(() -> {
						((JPasswordField) pane.getMessage()).setText(password);
						pane.setValue(JOptionPane.OK_OPTION);
					});
					return;
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected static JSONObject certificate() throws Exception {
		// Finds the entry of the test key by its DSS id, and returns null when the agent does not
		// list it.
		for (Object certificate : new JSONArray(TestAgent.get("/getCertificates"))) {
			if (((JSONObject) certificate).getString("id").equals(TestAgent.idCertificate())) {
				return (JSONObject) certificate;
			}
		}
		return null;
	}

	protected static DSSPrivateKeyEntry entry(KeyPair keys, X509Certificate... chain) {
		// The first certificate of the chain is the key's own certificate; any that follow are its
		// issuers.
		return new KSPrivateKeyEntry("key", new KeyStore.PrivateKeyEntry(keys.getPrivate(), chain));
	}

	protected static String base64(byte[] bytes) {
		// Standard Base64, not the URL-safe kind, is what the CA and trusted lists carry.
		return Base64.getEncoder().encodeToString(bytes);
	}

}

/*
 * Checks the agent's server through the shared TestAgent instance. It checks the status routes
 * over HTTP, the version route and the CORS header over HTTPS, the port pair chosen while one port
 * is held, and stopping and restarting from the tray menu items.
 */
package com.solritec.dropnsign.agent.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritec.dropnsign.agent.TestAgent;
import com.solritec.dropnsign.agent.certificates.KeyStoreManager;

import java.awt.MenuItem;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DropNSignManagerTest {

	protected static DropNSignManager manager;

	@BeforeAll
	public static void start() throws Exception {
		manager = TestAgent.start();
	}

	@Test
	public void answersOverHttpAndHttps() throws Exception {
		assertEquals("ok", new JSONObject(TestAgent.get("/")).getString("status"));
		// Both "/" and "/ping" answer with status ok.
		assertEquals("ok", new JSONObject(TestAgent.get("/ping")).getString("status"));
		// HTTPS with the certificate of the key store that the agent made in its home directory
		KeyStore trusted = KeyStore.getInstance("JKS");
		// The trust store is the key store the agent keeps in its home directory. The trust
		// manager holds only that store, so the HTTPS call succeeds only if the agent presents a
		// certificate from it.
		try (FileInputStream in = new FileInputStream(new KeyStoreManager(DropNSignManager.getHomeDirectory()).getFileKeyStore())) {
			trusted.load(in, "password".toCharArray());
		}
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trustManagers.getTrustManagers(), null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + manager.getServer().getHttpsPort() + "/version").openConnection();
		connection.setSSLSocketFactory(context.getSocketFactory());
		assertEquals(DropNSignManager.getVersion(), new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8")).getString("version"));
		// The wildcard CORS header is expected on the HTTPS answer too.
		assertEquals("*", connection.getHeaderField("Access-Control-Allow-Origin"));
	}

	@Test
	public void takesTheNextPairWhenAPortIsTaken() {
		// TestAgent holds the first port of the range, so the agent moves on: HTTP takes 50001 and
		// HTTPS takes 50002.
		assertEquals(50001, manager.getServer().getHttpPort());
		assertEquals(50002, manager.getServer().getHttpsPort());
	}

	@Test
	public void trayStopsAndStartsTheServer() throws Exception {
		click(manager.stopItem);
		assertFalse(manager.getServer().isRunning());
		assertFalse(manager.stopItem.isEnabled());
		// With the server stopped, the connection is refused and get() throws IOException.
		assertThrows(IOException.class, () -> TestAgent.get("/"));
		// Restarting ends the test with the server running. JUnit does not fix the order of tests,
		// and the other tests need the server up.
		click(manager.startItem);
		assertTrue(manager.stopItem.isEnabled());
		assertEquals("ok", new JSONObject(TestAgent.get("/")).getString("status"));
	}

	protected static void click(MenuItem item) {
		// Each listener is called directly with a null event, so the tray listeners must not read
		// the event.
		for (ActionListener listener : item.getActionListeners()) {
			listener.actionPerformed(null);
		}
	}

}

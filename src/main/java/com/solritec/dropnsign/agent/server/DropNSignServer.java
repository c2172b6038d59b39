/*
 * Runs an embedded Jetty server that serves the agent's HTTP API on two local ports. Plain HTTP
 * uses the connector that the Jetty constructor creates, and HTTPS uses a second connector backed
 * by the keystore that KeyStoreManager finds in the agent home directory. Both connectors feed one
 * servlet context, which maps each API path to its servlet. Building the object only configures
 * it; it listens once Jetty's start is called.
 */
package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.certificates.KeyStoreManager;
import com.solritec.dropnsign.agent.manager.DropNSignManager;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import net.lingala.zip4j.exception.ZipException;

import org.bouncycastle.operator.OperatorCreationException;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class DropNSignServer extends Server {

	public static final int HTTP_PORT = 50000;

	public static final int HTTPS_PORT = 50001;

	protected int httpPort;

	protected int httpsPort;

	public DropNSignServer()
			throws OperatorCreationException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, ZipException, InterruptedException {
		this(HTTP_PORT, HTTPS_PORT);
	}

	/**
	 * @param httpPort
	 * @param httpsPort
	 */
	public DropNSignServer(int httpPort, int httpsPort)
	    throws OperatorCreationException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, ZipException, InterruptedException {
		// Jetty's Server(int) constructor already adds a plain connector on this port, so only the
		// TLS connector has to be added below.
		super(httpPort);
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		SslContextFactory sslContextFactory = new SslContextFactory();
		// The keystore file located through KeyStoreManager supplies the certificate and key that
		// the HTTPS connector presents.
		sslContextFactory.setKeyStorePath(new KeyStoreManager(DropNSignManager.getHomeDirectory()).getFileKeyStore().getAbsolutePath());
		sslContextFactory.setKeyStorePassword("password");
		HttpConfiguration http_config = new HttpConfiguration();
		http_config.setSecureScheme("https");
		http_config.setSecurePort(httpsPort);
		// The copy constructor carries the secure scheme and port into the HTTPS configuration,
		// and SecureRequestCustomizer then marks requests that arrive over TLS as secure.
		HttpConfiguration https_config = new HttpConfiguration(http_config);
		https_config.addCustomizer(new SecureRequestCustomizer());

		// Connection factories run in array order: TLS is unwrapped first and hands off to
		// HTTP/1.1, then the HTTP factory parses the decrypted bytes.
		ServerConnector sslConnector = new ServerConnector(this,
		        new ConnectionFactory[] { new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
		                new HttpConnectionFactory(https_config) });
		sslConnector.setPort(httpsPort);

		this.addConnector(sslConnector);

		// SESSIONS turns on HTTP session support for every servlet in this context.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

		context.setContextPath("/");
		context.setResourceBase(System.getProperty("java.io.tmpdir"));

		context.addServlet(ServletGetStores.class, "/getStores");
		context.addServlet(ServletGetCertificates.class, "/getCertificates");
		context.addServlet(ServletSign.class, "/sign");
		context.addServlet(ServletStartProcess.class, "/startProcess");
		context.addServlet(ServletGetProgress.class, "/getProgress");
		context.addServlet(ServletIsolatedSignPades.class, "/isolated/sign");
		context.addServlet(ServletGetVersion.class, "/version");
		// "/" is the servlet default mapping, so ServletOk answers any path that no other mapping
		// matches, such as "/unknown", while exact paths like "/ping" still reach their own
		// servlet.
		context.addServlet(ServletOk.class, "/");

		context.addServlet(ServletUpdateLOTL.class, "/updateLOTL");
		context.addServlet(ServletLastUpdateLOTL.class, "/lastUpdateLOTL");
		context.addServlet(ServletIsolatedSignCades.class, "/isolated/sign/cades");
		context.addServlet(ServletIsolatedSignXades.class, "/isolated/sign/xades");

		context.addServlet(ServletPing.class, "/ping");

		context.addServlet(ServletUpdateCAList.class, "/updateCAList");
		context.addServlet(ServletLastUpdateCAList.class, "/lastUpdateCAList");

		// The context is the only handler, so both connectors serve the same servlets.
		this.setHandler(context);

	}

	public int getHttpPort() {
		return this.httpPort;
	}

	public int getHttpsPort() {
		return this.httpsPort;
	}

}

/*
 * Tests the signing process over HTTP. /startProcess gives an id, /sign fetches documents from a
 * local server and signs them, and /getProgress reports the share done. It also tests how a
 * FileList decodes its URL-safe Base64 JSON, and how SigningProcess turns per-file progress into
 * overall progress.
 */
package com.solritec.dropnsign.agent.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritec.dropnsign.agent.TestAgent;
import com.solritec.dropnsign.agent.download.FileList;
import com.solritec.dropnsign.agent.manager.DropNSignManager;
import com.solritec.dropnsign.agent.sign.SigningTest;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SigningProcessTest {

	@BeforeAll
	public static void start() throws Exception {
		TestAgent.start();
	}

	/**
	 * A plain HTTP server on localhost stands in for the document server.
	 */
	@Test
	public void signsTheDocumentsOfTheServerAndReportsTheProgress() throws Exception {
		byte[] pdf = TestAgent.pdf(1);
		byte[] trustedList = new JSONArray().put(new JSONObject().put("name", "Service de test")
				.put("certificate", Base64.getEncoder().encodeToString(TestAgent.caCertificate.getEncoded()))).toString().getBytes();
		// Port 0 lets the system choose a free port on the loopback address.
		HttpServer documentServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		documentServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any path ending in .pdf gets the PDF and every other path gets the trusted list, so
			// /tsl.json answers the list. A path starting with /missing gets status 404.
			byte[] body = path.endsWith(".pdf") ? pdf : trustedList;
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		documentServer.start();
		String server = "http://localhost:" + documentServer.getAddress().getPort();
		try {
			// Posts an empty form. The answer holds the id used by the calls that follow.
			String idProcess = new JSONObject(TestAgent.postForm("/startProcess")).getString("idProcess");
			// Valid fractions: x + width = 0.9 and y + height = 0.9, both no more than 1.
			JSONObject position = new JSONObject().put("x", 0.5).put("y", 0.8).put("width", 0.4).put("height", 0.1).put("pageNumber", 1);
			// Only the first item has a user name and a position. The answer is checked in the
			// same order as the list sent.
			JSONArray signed = new JSONArray(sign(idProcess, server, new JSONArray()
					.put(new JSONObject().put("name", "a.pdf").put("url", server + "/a.pdf").put("idGedDocument", 1).put("userName", "jean").put("signaturePosition", position))
					.put(new JSONObject().put("name", "b.pdf").put("url", server + "/b.pdf").put("idGedDocument", 2))));
			assertEquals(2, signed.length());
			JSONObject first = signed.getJSONObject(0);
			assertEquals("a.pdf", first.getString("name"));
			assertEquals(1, first.getLong("idGedDocument"));
			assertEquals("jean", first.getString("userName"));
			assertEquals(2, signed.getJSONObject(1).getLong("idGedDocument"));
			for (int i = 0; i < 2; i++) {
				SigningTest.assertSignedByTheTestKey(Base64.getDecoder().decode(signed.getJSONObject(i).getString("document")));
			}
			try (PDDocument document = PDDocument.load(Base64.getDecoder().decode(first.getString("document")))) {
				// The item with a position gets a visible seal with a widget of nonzero width.
				assertTrue(document.getSignatureFields().get(0).getWidgets().get(0).getRectangle().getWidth() > 0);
			}
			// The seal names the trust service of the list that the document server gave
			assertEquals("Service de test", DropNSignManager.getManager().getValidatedCertificate(TestAgent.idCertificate(), server + "/tsl.json")
					.getCertificateEUTrustedList().getName());
			// After both files are signed, the progress is 1.
			assertEquals(1, new JSONObject(TestAgent.get("/getProgress?idProcess=" + idProcess)).getDouble("progress"), 0);

			// The file list is not URL-safe Base64, so the agent answers an error status and the
			// call throws.
			assertThrows(IOException.class, () -> TestAgent.postForm("/sign", "idProcess", idProcess, "idCertificate", TestAgent.idCertificate(),
					"euTrustedListServletURL", server + "/tsl.json", "fileList", "[not encoded]"));
			// Fetching the document gives 404, so the sign call fails.
			assertThrows(IOException.class, () -> sign(idProcess, server, new JSONArray()
					.put(new JSONObject().put("name", "c.pdf").put("url", server + "/missing.pdf").put("idGedDocument", 3))));
			// An unknown process id gives an error status.
			assertThrows(IOException.class, () -> TestAgent.get("/getProgress?idProcess=unknown"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			documentServer.stop(0);
		}
	}

	@Test
	public void decodesTheFileList() throws Exception {
		String json = "[{\"name\":\"Procès-verbal.pdf\",\"url\":\"http://localhost/a?b=c\",\"idGedDocument\":7,\"signaturePosition\":{\"pageNumber\":2}}]";
		// The list travels as URL-safe Base64 of UTF-8 JSON, so the accented name and the query
		// string come back unchanged.
		FileList.Item item = new FileList(Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))).getItems().get(0);
		assertEquals("Procès-verbal.pdf", item.getName());
		assertEquals("http://localhost/a?b=c", item.getURL().toString());
		assertEquals(7, item.getIdGedDocument());
		// A missing userName reads as null.
		assertNull(item.getUserName());
		// A position with only a page number keeps that page number; its other fields read as 0.
		assertEquals(2, item.getSignaturePosition().getPageNumber());
		// Raw JSON contains characters outside the Base64 alphabet, so decoding throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new FileList(json));
	}

	@Test
	public void progressRunsOverAllTheFiles() {
		// Two files, so each file counts for half of the total.
		ServletSign.SigningProcess process = new ServletSign.SigningProcess().setFileCount(2);
		// A process whose file count was never set reports 0.
		assertEquals(0, new ServletSign.SigningProcess().getProgress(), 0);
		process.onStart();
		process.onProgress(0.5f);
		// Half of the first file gives 0.5 × 1/2 = 0.25.
		assertEquals(0.25, process.getProgress(), 1e-6);
		process.onEnd();
		assertEquals(0.5, process.getProgress(), 1e-6);
		process.onStart();
		// Starting the second file adds nothing until it reports progress.
		assertEquals(0.5, process.getProgress(), 1e-6);
		process.onProgress(1);
		process.onEnd();
		// Full progress on the second file plus the finished first one gives 0.5 + 0.5 = 1.
		assertEquals(1, process.getProgress(), 1e-6);
	}

	protected static String sign(String idProcess, String server, JSONArray fileList) throws IOException {
		// The same certificate and trusted-list URL are used for every call, and only the file
		// list changes.
		return TestAgent.postForm("/sign", "idProcess", idProcess, "idCertificate", TestAgent.idCertificate(), "euTrustedListServletURL", server + "/tsl.json",
				"fileList", Base64.getUrlEncoder().encodeToString(fileList.toString().getBytes(StandardCharsets.UTF_8)));
	}

}

/*
 * Tests the standalone signing routes and the seal. It signs a PDF with a seal placed by page
 * fractions or left invisible, and signs plain bytes in CAdES and XAdES. It checks
 * SignaturePosition's validity rule, the conversion by SealAbsoluteArea to the units of the chosen
 * page, and the lines and pixel size of a CustomSeal. assertSignedByTheTestKey is shared with the
 * server tests.
 */
package com.solritec.dropnsign.agent.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solritec.dropnsign.agent.TestAgent;
import com.solritec.dropnsign.agent.graphics.CustomSeal;
import com.solritec.dropnsign.agent.graphics.Length;
import com.solritec.dropnsign.agent.graphics.Text;

import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KSPrivateKeyEntry;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SigningTest {

	@BeforeAll
	public static void start() throws Exception {
		TestAgent.start();
	}

	@Test
	public void signsAPdfWithTheSealAtThePositionOrInvisible() throws Exception {
		// A two-page PDF with the seal requested on page 2.
		byte[] signed = TestAgent.postMultipart("/isolated/sign", "file", TestAgent.pdf(2), "idCertificate", TestAgent.idCertificate(),
				"signaturePosition", position(0.1, 0.2, 0.4, 0.1, 2).toString());
		assertSignedByTheTestKey(signed);
		PDRectangle a4 = PDRectangle.A4;
		try (PDDocument document = PDDocument.load(signed)) {
			PDAnnotationWidget widget = document.getSignatureFields().get(0).getWidgets().get(0);
			// The widget is the first annotation of page index 1, so page numbers count from 1.
			assertEquals(widget.getCOSObject(), document.getPage(1).getAnnotations().get(0).getCOSObject());
			PDRectangle area = widget.getRectangle();
			// Fractions measured from the top-left become PDF coordinates from the bottom-left. x
			// 0.1 and x + width 0.5 give the left and right edges. Top y 0.2 gives 0.8 of the
			// height, and bottom y + height 0.3 gives 0.7. The tolerance is half a point.
			assertEquals(0.1f * a4.getWidth(), area.getLowerLeftX(), 0.5);
			assertEquals(0.5f * a4.getWidth(), area.getUpperRightX(), 0.5);
			assertEquals(0.8f * a4.getHeight(), area.getUpperRightY(), 0.5);
			assertEquals(0.7f * a4.getHeight(), area.getLowerLeftY(), 0.5);
			// The appearance stream has resources, so the seal has drawn content.
			assertNotNull(widget.getNormalAppearanceStream().getResources());
		}
		// A width of 0 makes the position not valid, and the document is still signed, with a
		// zero-width widget.
		byte[] invisible = TestAgent.postMultipart("/isolated/sign", "file", TestAgent.pdf(1), "idCertificate", TestAgent.idCertificate(),
				"signaturePosition", position(0.1, 0.2, 0, 0.1, 1).toString());
		assertSignedByTheTestKey(invisible);
		try (PDDocument document = PDDocument.load(invisible)) {
			assertEquals(0, document.getSignatureFields().get(0).getWidgets().get(0).getRectangle().getWidth(), 0);
		}
	}

	@Test
	public void signsAnyFileInCadesAndXadesAndRefusesAnUnknownCertificate() throws Exception {
		for (String format : new String[] { "cades", "xades" }) {
			assertSignedByTheTestKey(TestAgent.postMultipart("/isolated/sign/" + format, "file", "Bonjour".getBytes(), "idCertificate", TestAgent.idCertificate()));
			// "C-0" is not the id of any listed certificate, so the agent answers an error status.
			assertThrows(IOException.class, () -> TestAgent.postMultipart("/isolated/sign/" + format, "file", "Bonjour".getBytes(), "idCertificate", "C-0"));
		}
	}

	@Test
	public void positionIsValidOnThePageAndConvertsToItsUnits() throws Exception {
		// The whole page is valid: 0 + 1 stays within 1.
		assertTrue(new SignaturePosition(position(0, 0, 1, 1, 1)).isValid());
		assertFalse(new SignaturePosition(position(0.1, 0.1, 0, 0.1, 1)).isValid());
		assertFalse(new SignaturePosition(position(0.1, 0.1, 0.1, 0, 1)).isValid());
		// 0.7 + 0.4 = 1.1 runs past the right edge.
		assertFalse(new SignaturePosition(position(0.7, 0.1, 0.4, 0.1, 1)).isValid());
		// 0.95 + 0.1 = 1.05 runs past the bottom.
		assertFalse(new SignaturePosition(position(0.1, 0.95, 0.1, 0.1, 1)).isValid());
		assertFalse(new SignaturePosition(position(-0.1, 0.1, 0.1, 0.1, 1)).isValid());
		assertFalse(new SignaturePosition(position(0.1, 0.1, 0.1, 0.1, 0)).isValid());
		// An empty object reads every field as 0, so width, height and page all fail.
		assertFalse(new SignaturePosition(new JSONObject()).isValid());
		// The second page is smaller than the first, and gives the units
		File pdf = File.createTempFile("pages", ".pdf");
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage(PDRectangle.A4));
			document.addPage(new PDPage(PDRectangle.A6));
			document.save(pdf);
		}
		// The arguments are x 0.25, y 0.5, width 0.5 and height 0.25 on page 2. The checks below
		// use A6 sizes, so the area is measured on that page, not the first.
		SealAbsoluteArea area = new SealAbsoluteArea(pdf, 0.25f, 0.5f, 0.5f, 0.25f, 2);
		PDRectangle a6 = PDRectangle.A6;
		assertEquals(0.25f * a6.getWidth(), area.getX1(), 0.01);
		assertEquals(0.5f * a6.getHeight(), area.getY1(), 0.01);
		// x + width = 0.75 and y + height = 0.75 give the far corner.
		assertEquals(0.75f * a6.getWidth(), area.getX2(), 0.01);
		assertEquals(0.75f * a6.getHeight(), area.getY2(), 0.01);
		// Deletes the temporary file that the area was read from.
		FileUtils.forceDelete(pdf);
	}

	@Test
	public void sealNamesTheSignerTheDateAndTheTrustService() throws Exception {
		DSSPrivateKeyEntry key = new KSPrivateKeyEntry("user", new KeyStore.PrivateKeyEntry(TestAgent.userKeys.getPrivate(),
				new java.security.cert.Certificate[] { TestAgent.userCertificate, TestAgent.caCertificate }));
		EUTrustedList trustedList = new EUTrustedList(new JSONArray().put(new JSONObject().put("name", "Service de test")
				.put("certificate", Base64.getEncoder().encodeToString(TestAgent.caCertificate.getEncoded()))));
		// The token connection is null because only the trusted-list entry is needed. That entry
		// matches the CA that issued the key.
		CustomSeal seal = new CustomSeal(new Length(200), new Length(80), key, new ValidatedCertificate(key, null, trustedList).getCertificateEUTrustedList());
		List<String> lines = lines(seal.getText());
		assertEquals("Signé par : Jean Test", lines.get(0));
		// The second line holds the signing date and time in a fixed day/month/year pattern.
		assertTrue(lines.get(1).matches("Le : \\d\\d/\\d\\d/\\d{4} à \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Certifié par : Service de test", lines.get(2));
		// 200 x 80 points at 96 pixels an inch
		assertEquals(266, seal.getImage().getWidth());
		assertEquals(1, new Length(96, Length.Unit.pixel).getValue(Length.Unit.inch), 1e-9);
		// Without a trusted-list entry, the seal has no certification line, so only two lines
		// remain.
		assertEquals(2, lines(new CustomSeal(new Length(200), new Length(80), key, null).getText()).size());
	}

	protected static List<String> lines(Text text) {
		List<String> lines = new LinkedList<String>();
		// Joins the blocks of each line, so styled parts read as one string.
		for (Text.Line line : text.getLines()) {
			StringBuilder value = new StringBuilder();
			for (Text.Block block : line.getBlocks()) {
				value.append(block.getValue());
			}
			lines.add(value.toString());
		}
		return lines;
	}

	protected static JSONObject position(double x, double y, double width, double height, int pageNumber) {
		return new JSONObject().put("x", x).put("y", y).put("width", width).put("height", height).put("pageNumber", pageNumber);
	}

	public static void assertSignedByTheTestKey(byte[] document) {
		SignatureWrapper signature = TestAgent.validate(document);
		// Intact and valid by DSS with no trusted sources, and signed by the test key's
		// certificate as identified by its DSS id.
		assertTrue(signature.isSignatureIntact() && signature.isSignatureValid());
		assertEquals(TestAgent.idCertificate(), signature.getSigningCertificate().getId());
	}

}

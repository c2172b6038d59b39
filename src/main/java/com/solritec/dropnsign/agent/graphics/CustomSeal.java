package com.solritec.dropnsign.agent.graphics;

import com.solritec.dropnsign.agent.sign.EUTrustedList;
import com.solritec.dropnsign.agent.util.CertificateUtils;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The seal of a signature: who signed, when, and the trust service that certified the signer
 * when its trusted-list entry is known.
 */
public class CustomSeal extends Seal {

	protected static final Font LABEL_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	protected static final Font VALUE_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 12);

	/**
	 * @param certificateEUTrustedList  The trusted-list entry of the signer's certificate, or null
	 */
	public CustomSeal(Length width, Length height, DSSPrivateKeyEntry privateKey, EUTrustedList.Entry certificateEUTrustedList) {
		super(width, height, null, createText(privateKey, certificateEUTrustedList, new Date()));
	}

	protected static Text createText(DSSPrivateKeyEntry privateKey, EUTrustedList.Entry certificateEUTrustedList, Date date) {
		Text.Line signer = createLine("Signé par : ", CertificateUtils.getSubjectInfo(privateKey, "CN"));
		Text.Line signingDate = createLine("Le : ", new SimpleDateFormat("dd/MM/yyyy à HH:mm:ss").format(date));
		return certificateEUTrustedList == null ? new Text(signer, signingDate)
				: new Text(signer, signingDate, createLine("Certifié par : ", certificateEUTrustedList.getName()));
	}

	protected static Text.Line createLine(String label, String value) {
		return new Text.Line(new Text.Block(label, LABEL_FONT, Color.BLACK), new Text.Block(value, VALUE_FONT, Color.BLACK));
	}

}

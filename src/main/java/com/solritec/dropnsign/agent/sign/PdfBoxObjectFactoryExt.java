package com.solritec.dropnsign.agent.sign;

import eu.europa.esig.dss.pdf.PDFSignatureService;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxObjectFactory;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxSignatureServiceExt;

/**
 * Factory that instantiates the extended PAdES signature service (PDFBox based).
*/

public class PdfBoxObjectFactoryExt extends PdfBoxObjectFactory
{

	/**
	 * Returns the extended service so the absolute seal width and height are applied.
	 */
	@Override
	public PDFSignatureService newPAdESSignatureService()
	{
		return new PdfBoxSignatureServiceExt();
	}

}

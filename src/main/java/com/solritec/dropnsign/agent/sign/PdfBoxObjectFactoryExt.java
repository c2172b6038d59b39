package com.solritec.dropnsign.agent.sign;

import eu.europa.esig.dss.pdf.PDFSignatureService;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxDefaultObjectFactory;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxSignatureServiceExt;

/**
 * Factory that instantiates the extended PAdES signature service (PDFBox based).
*/

public class PdfBoxObjectFactoryExt extends PdfBoxDefaultObjectFactory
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

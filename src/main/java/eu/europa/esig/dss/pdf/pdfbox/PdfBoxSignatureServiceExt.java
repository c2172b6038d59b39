package eu.europa.esig.dss.pdf.pdfbox;

import com.solritec.dropnsign.agent.sign.SignatureImageParametersExt;

import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.signature.visible.ImageAndResolution;
import eu.europa.esig.dss.pades.signature.visible.ImageUtils;
import eu.europa.esig.dss.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;

/**
 * PdfBoxSignatureService that applies the absolute width and height of
 * SignatureImageParametersExt to the visible 'seals'
*/

public class PdfBoxSignatureServiceExt extends PdfBoxSignatureService
{

	@Override
	protected void fillImageParameters(PDDocument doc, SignatureImageParameters signatureImageParameters, SignatureOptions options) throws IOException
	{
		if (signatureImageParameters != null)
		{
			ImageAndResolution ires = ImageUtils.create(signatureImageParameters);
			InputStream is = ires.getInputStream();
			try
			{
				PDVisibleSignDesigner visibleSig = new PDVisibleSignDesigner(doc, is, signatureImageParameters.getPage());

				visibleSig.xAxis(signatureImageParameters.getxAxis());
				visibleSig.yAxis(signatureImageParameters.getyAxis());
				// Width and height of -1 mean the size of the image itself
				if ( signatureImageParameters instanceof SignatureImageParametersExt ) {
					SignatureImageParametersExt solritecSignatureParameters = (SignatureImageParametersExt) signatureImageParameters;
					// Image pixels are converted to points through the image's resolution.
					visibleSig.width(solritecSignatureParameters.getWidth() == -1.0f ? ires.toXPoint(visibleSig.getWidth()) : solritecSignatureParameters.getWidth());
					visibleSig.height(solritecSignatureParameters.getHeight() == -1.0f ? ires.toYPoint(visibleSig.getHeight()) : solritecSignatureParameters.getHeight());
				}
				
				// The designer grows the size by the given percentage. A zoom of 100 becomes 0 and
				// leaves the seal unscaled, while 150 enlarges it by half.
				visibleSig.zoom(signatureImageParameters.getZoom() - 100);

				PDVisibleSigProperties signatureProperties = new PDVisibleSigProperties();

				signatureProperties.visualSignEnabled(true).setPdVisibleSignature(visibleSig).buildSignature();

				options.setVisualSignature(signatureProperties);
				// DSS pages count from 1 and PDFBox signature options from 0, so page 1 becomes 0.
				options.setPage(signatureImageParameters.getPage() - 1);
			}
			finally
			{
				// The stream is closed whether or not building the signature fails.
				Utils.closeQuietly(is);
			}
		}
	}
		
}

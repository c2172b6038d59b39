/*
 * Replaces DSS's PDFBox visible-signature drawer with one that places the seal image itself. The
 * constructor installs a drawer factory, and the drawer's draw builds a PDFBox visible signature
 * from the image parameters. Only SignatureImageParametersExt can set an explicit width and height
 * in points.
 */
package eu.europa.esig.dss.pdf.pdfbox;

import com.solritec.dropnsign.agent.sign.SignatureImageParametersExt;

import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pdf.PDFServiceMode;
import eu.europa.esig.dss.pdf.pdfbox.visible.PdfBoxSignatureDrawer;
import eu.europa.esig.dss.pdf.pdfbox.visible.defaultdrawer.DefaultPdfBoxVisibleSignatureDrawer;
import eu.europa.esig.dss.pdf.pdfbox.visible.defaultdrawer.PdfBoxDefaultSignatureDrawerFactory;
import eu.europa.esig.dss.pdf.visible.ImageResolution;
import eu.europa.esig.dss.pdf.visible.ImageUtils;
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

	public PdfBoxSignatureServiceExt()
	{
		// The factory ignores the image parameters it receives and returns a new
		// SignatureDrawerExt on every call.
		super(PDFServiceMode.SIGNATURE, new PdfBoxDefaultSignatureDrawerFactory()
		{
			@Override
			public PdfBoxSignatureDrawer getSignatureDrawer(SignatureImageParameters imageParameters)
			{
				return new SignatureDrawerExt();
			}
		});
	}

	/**
	 * Draws the seal; DSS checks the area of the signature field before, as for its own drawer.
	 */
	protected static class SignatureDrawerExt extends DefaultPdfBoxVisibleSignatureDrawer
	{

		@Override
		public void draw() throws IOException
		{
			// document, parameters and signatureOptions are inherited drawer fields, which must
			// already hold the target PDF, image settings and options when draw runs.
			fillImageParameters(document, parameters, signatureOptions);
		}

		protected void fillImageParameters(PDDocument doc, SignatureImageParameters signatureImageParameters, SignatureOptions options) throws IOException
		{
			// With null parameters nothing is drawn and the options get no visual signature.
			if (signatureImageParameters != null)
			{
				ImageResolution ires = ImageUtils.secureReadMetadata(signatureImageParameters);
				InputStream is = signatureImageParameters.getImage().openStream();
				try
				{
					// The designer takes the 1-based page number, while the options below take a
					// 0-based index, hence the minus one there: page 1 becomes index 0.
					PDVisibleSignDesigner visibleSig = new PDVisibleSignDesigner(doc, is, signatureImageParameters.getFieldParameters().getPage());

					visibleSig.xAxis(signatureImageParameters.getFieldParameters().getOriginX());
					visibleSig.yAxis(signatureImageParameters.getFieldParameters().getOriginY());
					// Width and height of -1 mean the size of the image itself
					if ( signatureImageParameters instanceof SignatureImageParametersExt ) {
						SignatureImageParametersExt solritecSignatureParameters = (SignatureImageParametersExt) signatureImageParameters;
						// The -1 case converts pixels at the image's own DPI, for example 600
						// pixels at 300 DPI give 600 * 72 / 300 = 144 points. Plain
						// SignatureImageParameters keep the designer's image-derived size.
						visibleSig.width(solritecSignatureParameters.getWidth() == -1.0f ? toPoint(visibleSig.getWidth(), ires.getXDpi()) : solritecSignatureParameters.getWidth());
						visibleSig.height(solritecSignatureParameters.getHeight() == -1.0f ? toPoint(visibleSig.getHeight(), ires.getYDpi()) : solritecSignatureParameters.getHeight());
					}
				
					// PDFBox zooms by a percentage change, so a DSS zoom of 100 leaves the size
					// unchanged.
					visibleSig.zoom(signatureImageParameters.getZoom() - 100);

					PDVisibleSigProperties signatureProperties = new PDVisibleSigProperties();

					signatureProperties.visualSignEnabled(true).setPdVisibleSignature(visibleSig).buildSignature();

					options.setVisualSignature(signatureProperties);
					options.setPage(signatureImageParameters.getFieldParameters().getPage() - 1);
				}
				finally
				{
					// Closing in finally releases the image stream even when building the
					// signature throws.
					Utils.closeQuietly(is);
				}
			}
		}

		/**
		 * Converts image pixels to points (1/72 inch) at the image's resolution.
		 */
		protected static float toPoint(float pixels, int dpi)
		{
			return pixels * 72f / dpi;
		}

	}
		
}

package com.solritec.dropnsign.agent.sign;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * The area of a SignaturePosition in the units of its page, from the page's top-left corner.
 */
public class SealAbsoluteArea {

	protected float x1;

	protected float y1;

	protected float x2;

	protected float y2;

	/**
	 * @param pdf  The PDF whose page gives the size
	 * @param pageNumber  The page, from 1
	 */
	public SealAbsoluteArea(File pdf, float x, float y, float width, float height, int pageNumber) throws IOException {
		try (PDDocument document = PDDocument.load(pdf)) {
			PDRectangle page = document.getPage(pageNumber - 1).getMediaBox();
			x1 = x * page.getWidth();
			y1 = y * page.getHeight();
			x2 = (x + width) * page.getWidth();
			y2 = (y + height) * page.getHeight();
		}
	}

	public float getX1() {
		return x1;
	}

	public float getY1() {
		return y1;
	}

	public float getX2() {
		return x2;
	}

	public float getY2() {
		return y2;
	}

}
